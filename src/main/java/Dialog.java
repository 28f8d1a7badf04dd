/*
 * Keeps one modal box of text, with optional answers, that GameManager shows through show() and
 * then ticks and paints while it stays set. Each tick moves the selection with wraparound, or
 * closes the box on FIRE or when a countdown runs out. Closing detaches the box, stores the answer
 * index and resumes the listener's waiting script. Painting re-wraps the lines to 280 px on every
 * frame and sizes the box upward from near the bottom of the screen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The one open dialog: talk, chat, tip, message box, options, portrait dialog, selection and task
 * dialog. UP/DOWN choose an answer, FIRE confirms; a chosen answer's index goes to
 * scriptVars[var] when var >= 0, and the waiting listener's script goes on when it closes.
 */
public final class Dialog {
    /**
     * A positive value counts down once per tick and closes the dialog when it reaches zero; -1 or
     * 0 leaves closing to FIRE alone.
     */
    public int ticks = -1;
    public boolean clearsTalking;

    private final String title;
    private final String[] lines;
    private final String[] answers;
    private final int var;
    private final Actor listener;
    private int selected;
    private int portrait = -1;
    private boolean portraitRight;
    private Actor speaker;
    private boolean speakerFacingLeft;

    public Dialog(String title, String[] lines, String[] answers, int var, Actor listener) {
        this.title = title;
        this.lines = lines;
        this.answers = answers;
        this.var = var;
        this.listener = listener;
    }

    public final void setPortrait(int action, boolean right) {
        this.portrait = action;
        this.portraitRight = right;
    }

    public final void setSpeaker(Actor actor, int action, boolean facingLeft) {
        this.speaker = actor;
        this.speakerFacingLeft = facingLeft;
        if (actor != null && action >= 0) {
            actor.setAnim(action, true, true);
        }
    }

    public final void tick() {
        if (this.answers != null && GameManager.isKeyPressed(GameManager.KEY_UP)) {
            // Adding length - 1 instead of subtracting 1 keeps the value non-negative, so with 3
            // answers UP from 0 gives (0 + 2) % 3 = 2.
            this.selected = (this.selected + this.answers.length - 1) % this.answers.length;
        } else if (this.answers != null && GameManager.isKeyPressed(GameManager.KEY_DOWN)) {
            this.selected = (this.selected + 1) % this.answers.length;
        } else if (GameManager.isKeyPressed(GameManager.KEY_FIRE) || this.ticks > 0 && --this.ticks == 0) {
            this.close();
        }
        if (this.speaker != null) {
            this.speaker.updateAnim();
        }
    }

    /**
     * Closes the dialog, stores the chosen answer and lets the waiting script go on.
     */
    public final void close() {
        GameManager game = GameManager.getInstance();
        // The check stops close from clearing a different dialog that has already replaced this
        // one.
        if (game.getActiveDialog() == this) {
            game.setActiveDialog(null);
        }
        if (this.answers != null && this.var >= 0) {
            GameManager.scriptVars[this.var] = (short) this.selected;
        }
        if (this.clearsTalking) {
            GameManager.talking = false;
        }
        // Resuming comes last, so a script step that opens the next dialog sets it after this one
        // has been cleared.
        if (this.listener != null && this.listener.scriptWaiting) {
            this.listener.nextScriptStep();
        }
    }

    public final void paint(Graphics g) {
        Font font = g.getFont();
        int lineHeight = font.getHeight() + 2;
        int count = (this.title != null ? 1 : 0) + (this.answers != null ? this.answers.length : 0);
        EffectList wrapped = new EffectList();
        for (int i = 0; i < this.lines.length; ++i) {
            wrap(font, this.lines[i] == null ? "" : this.lines[i], 280, wrapped);
        }
        count += wrapped.count;
        // The box grows upward from y = 236: with a 12 px font (14 px lines), a title, one wrapped
        // line and two answers give 4 lines, a height of 68 and a top of 168.
        int height = count * lineHeight + 12;
        int top = 236 - height;
        if (this.portrait >= 0) {
            GameManager.portraitActor.setAnim(this.portrait, false, true);
            GameManager.portraitActor.drawAt(g, this.portraitRight ? 270 : 50, top, this.portraitRight, false);
        }
        if (this.speaker != null) {
            this.speaker.drawAt(g, 160, top - 4, this.speakerFacingLeft, false);
        }
        g.setColor(0x202040);
        g.fillRect(8, top, 304, height);
        g.setColor(0xc0c0ff);
        g.drawRect(8, top, 303, height - 1);
        int y = top + 6;
        if (this.title != null) {
            g.setColor(0xffff80);
            g.drawString(this.title, 20, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        g.setColor(0xffffff);
        for (int i = 0; i < wrapped.count; ++i, y += lineHeight) {
            g.drawString((String) wrapped.get(i), 20, y, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; this.answers != null && i < this.answers.length; ++i, y += lineHeight) {
            g.setColor(i == this.selected ? 0xffff00 : 0xc0c0c0);
            g.drawString((i == this.selected ? "> " : "  ") + this.answers[i], 28, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Breaks text greedily: a piece ends just before the character that would push its width past
     * width. Empty text still yields one empty line, so a blank line keeps its space.
     */
    static void wrap(Font font, String text, int width, EffectList into) {
        int start = 0;
        for (int end = 1; end <= text.length(); ++end) {
            if (end == text.length() || font.substringWidth(text, start, end - start + 1) > width) {
                into.add(text.substring(start, end));
                start = end;
            }
        }
        if (text.length() == 0) {
            into.add("");
        }
    }
}

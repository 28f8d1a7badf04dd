/*
 * Draws the player's status each paint: bars for HP, MP and the rage gauge (out of 100), then
 * level and gold text, and the combo count at the top right when flag 2 is on and the count is
 * positive. The shown flags are read and written through show and isShown, but paint reads only
 * index 2. Nothing is drawn while Actor.player is null.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The heads-up display: HP and MP bars, level, gold and rage; part 2 is the combo counter.
 */
public final class Hud {
    private final boolean[] shown = {true, true, false};

    public final void show(int part, boolean on) {
        this.shown[part] = on;
    }

    public final boolean isShown(int part) {
        return this.shown[part];
    }

    public final void paint(Graphics g) {
        Actor player = Actor.player;
        if (player == null) {
            return;
        }
        bar(g, 4, 0xd02020, player.hp, player.maxHp);
        bar(g, 12, 0x2040d0, player.mp, player.maxMp);
        bar(g, 20, 0xe0a000, GameManager.rageGauge, 100);
        g.setColor(0xffffff);
        g.drawString("等级" + player.level + "  金" + GameManager.gold, 112, 2, Graphics.TOP | Graphics.LEFT);
        if (this.shown[2] && GameManager.comboCount > 0) {
            g.setColor(0xffff00);
            g.drawString(GameManager.comboCount + " 连击", 312, 30, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static void bar(Graphics g, int y, int color, int value, int max) {
        g.setColor(0x404040);
        g.fillRect(4, y, 100, 6);
        g.setColor(color);
        // The fill is scaled to the 100-pixel track, so value 30 of max 120 gives 100 * 30 / 120 =
        // 25 pixels; a max of zero or less draws no fill and avoids dividing by zero.
        g.fillRect(4, y, max > 0 ? 100 * value / max : 0, 6);
    }
}

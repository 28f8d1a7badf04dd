/*
 * Creates the game canvas once, shows it full-screen and starts its loop thread; later starts only
 * show it again, and destroying the app stops the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the class the phone's runtime calls.
 */
public final class GameMIDlet extends MIDlet {
    private GameManager game;

    protected final void startApp() {
        if (this.game == null) {
            try {
                this.game = new GameManager(this);
            } catch (Exception e) {
                // Constructor failures, such as a missing game.dat, surface as a RuntimeException
                // carrying the message.
                throw new RuntimeException(e.toString());
            }
            this.game.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(this.game);
            new Thread(this.game).start();
        } else {
            Display.getDisplay(this).setCurrent(this.game);
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        this.game.setRunning(false);
    }
}

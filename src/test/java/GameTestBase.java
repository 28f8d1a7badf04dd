import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

/**
 * Starts the real MIDlet headless in MicroEmulator once per test class and drives the running
 * game: keys go through GameManager's key handlers, ticks are run while holding the game's lock so
 * that the game's own loop waits.
 */
public abstract class GameTestBase {
    protected static GameManager game;

    @BeforeClass
    public static void startGame() throws Exception {
        if (game != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "320", "240", "GameMIDlet"});
        for (int i = 0; i < 200 && GameManager.getInstance() == null; ++i) {
            Thread.sleep(50);
        }
        game = GameManager.getInstance();
    }

    protected static void ticks(int n) {
        for (int i = 0; i < n; ++i) {
            game.tick();
        }
    }

    protected static void press(int keyCode) {
        game.keyPressed(keyCode);
    }

    protected static void release(int keyCode) {
        game.keyReleased(keyCode);
    }

    protected static void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
        ticks(1);
    }

    /**
     * From wherever the game is, back to the title and into a new game on map 0.
     */
    protected static void newGame() {
        if (game.getActiveDialog() != null) {
            game.setActiveDialog(null);
        }
        game.menu.close();
        GameManager.gameState = GameManager.STATE_TITLE;
        ticks(1);
        tap(Canvas.KEY_NUM5);
        ticks(20);
    }

    protected static Actor actor(int id) {
        return GameManager.actorsById[id];
    }

    /**
     * Paints one frame into an off-screen image, as the device would.
     */
    protected static void paint() {
        Graphics g = Image.createImage(320, 240).getGraphics();
        game.paint(g);
    }
}

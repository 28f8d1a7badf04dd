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
        // One emulator serves the whole JVM; every later test class reuses the same game.
        if (game != null) {
            return;
        }
        // 320 by 240 matches the off-screen image that paint draws into.
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "320", "240", "GameMIDlet"});
        // Waits up to 200 × 50 ms = 10 s for the MIDlet to make its instance; after that, game
        // stays null.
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
        // The key is released before the tick, so a tap counts only where the game keeps a press
        // after its release.
        press(keyCode);
        release(keyCode);
        ticks(1);
    }

    /**
     * From wherever the game is, back to the title and into a new game on map 0.
     */
    protected static void newGame() {
        // Clears any dialog and the menu so that FIRE on the title starts a game instead of being
        // taken by them.
        if (game.getActiveDialog() != null) {
            game.setActiveDialog(null);
        }
        game.menu.close();
        GameManager.gameState = GameManager.STATE_TITLE;
        // One tick to show the title, FIRE to start, then 20 ticks for map 0 to load.
        ticks(1);
        tap(Canvas.KEY_NUM5);
        ticks(20);
    }

    /**
     * Runs steps as the script of a new script runner (type 0), which hides itself at the end.
     */
    protected static Actor runScript(short[][] steps) {
        Actor runner = GameManager.spawnActor(0, 0, true, null);
        int index = GameManager.scripts.length;
        // Each call appends one script; the arrays only grow for the life of the game.
        short[][][] scripts = new short[index + 1][][];
        System.arraycopy(GameManager.scripts, 0, scripts, 0, index);
        short[] ids = new short[index + 1];
        System.arraycopy(GameManager.scriptIds, 0, ids, 0, index);
        ids[index] = (short) (1000 + index);
        scripts[index] = new short[steps.length + 2][];
        System.arraycopy(steps, 0, scripts[index], 0, steps.length);
        // The two appended steps hide the runner and then end the script.
        scripts[index][steps.length] = new short[]{32, runner.spawnId, 0};
        scripts[index][steps.length + 1] = new short[]{-1};
        GameManager.scripts = scripts;
        GameManager.scriptIds = ids;
        runner.scriptIndex = index;
        ticks(1);
        return runner;
    }

    /** The live spawned actor of type, with parent when that is not null; null when none. */
    protected static Actor spawned(int type, Actor parent) {
        for (int i = GameManager.fixedActorCount; i < GameManager.actorSlotCount; ++i) {
            Actor actor = actor(i);
            // Flag 64 keeps out actors that are no longer live.
            if (actor.typeId == type && !actor.hasFlag(64) && (parent == null || actor.parent == parent)) {
                return actor;
            }
        }
        return null;
    }

    /** Steps the player out of the NPC's box and back in, which starts its script. */
    protected static void visit(Actor npc) {
        Actor player = Actor.player;
        // 80 px away is outside the NPC's box, so the second tick counts as stepping in.
        player.posX = npc.posX + 80;
        player.groundY = player.fallY = npc.groundY + 4;
        ticks(1);
        player.posX = npc.posX;
        ticks(1);
    }

    /** Puts the player distance px left of the monster, on its line. */
    protected static void standBefore(Actor monster, int distance) {
        Actor.player.posX = monster.posX - distance;
        Actor.player.groundY = Actor.player.fallY = monster.groundY;
    }

    /**
     * Holds FIRE next to monster 4, brought to 1 HP, until it dies; then steps away and waits. The
     * other two monsters stand by.
     */
    protected static Actor killMonster() {
        Actor monster = actor(4);
        actor(5).disabled = true;
        actor(6).disabled = true;
        standBefore(monster, 40);
        monster.hp = 1;
        press(Canvas.KEY_NUM5);
        for (int i = 0; i < 40 && monster.hp > 0; ++i) {
            ticks(1);
        }
        release(Canvas.KEY_NUM5);
        // Stepping 100 px back stops further strikes while 30 ticks let the death play out.
        Actor.player.posX -= 100;
        ticks(30);
        return monster;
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

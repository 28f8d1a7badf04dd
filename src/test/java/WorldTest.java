/*
 * Checks map travel, map cell flags, fades, the results screen, input locks, the camera and the
 * end of the game loop. Each test holds the game's lock while it starts a new game and sets player
 * or GameManager fields. It then runs a short script, holds keys or just advances ticks, and
 * asserts on the static state that results. Script rows are arrays of shorts whose first value the
 * test names call the op.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WorldTest extends GameTestBase {
    @Test
    public void theEastWayChangesMapKeepingLevelHpAndMp() {
        synchronized (game) {
            newGame();
            Actor player = Actor.player;
            player.level = 3;
            player.hp = 123;
            player.mp = 45;
            player.posX = 620;
            // Placing the player at x 620 on ground 176 reaches the east way. Within 25 ticks the
            // game loads map 1 with a new player object that keeps level, hp and mp and starts at
            // x 40 on ground 180.
            player.groundY = player.fallY = 176;
            ticks(25);
            assertEquals(1, GameManager.currentMapIndex);
            assertNotSame(player, Actor.player);
            assertEquals(3, Actor.player.level);
            assertEquals(123, Actor.player.hp);
            assertEquals(45, Actor.player.mp);
            assertEquals(40, Actor.player.posX);
            assertEquals(180, Actor.player.groundY);
            paint();
        }
    }

    @Test
    public void aWarpWithoutAPointUsesTheSpawnPoint() {
        synchronized (game) {
            newGame();
            Actor.player.level = 2;
            // The two -1 values leave the target point unset, so the player lands at the map's
            // spawn point, x 580 on ground 180, with flag 1 set and level kept.
            runScript(new short[][]{{52, 0, 0, 0, 1, -1, -1, 0}});
            ticks(3);
            assertEquals(0, GameManager.currentMapIndex);
            assertEquals(580, Actor.player.posX);
            assertEquals(180, Actor.player.groundY);
            assertTrue(Actor.player.hasFlag(1));
            assertEquals(2, Actor.player.level);
        }
    }

    @Test
    public void mapFiveStartsThePlayerAnew() {
        synchronized (game) {
            newGame();
            Actor.player.level = 4;
            GameManager.items[0].count = 2;
            GameManager.gold = 500;
            // Entering map 5 resets the player whatever was set before: level 1, item 0 back to
            // 10, gold 0 and hp at its maximum.
            runScript(new short[][]{{52, 0, 0, 5, 0, 60, 180, 0}});
            ticks(3);
            assertEquals(5, GameManager.currentMapIndex);
            assertEquals(1, Actor.player.level);
            assertEquals(10, GameManager.items[0].count);
            assertEquals(0, GameManager.gold);
            assertEquals(Actor.player.maxHp, Actor.player.hp);
        }
    }

    @Test
    public void setMapFlagBlocksAWalkableCell() {
        synchronized (game) {
            newGame();
            Actor player = Actor.player;
            // Cell (col 6, row 11) lies just right of the player, who stands at x 60, y 180.
            assertEquals(0, GameManager.getTile(100, 180, 1, false, false));
            // The cell argument is row times 40 plus column, so 11 * 40 + 6 = 446 names the cell
            // tested just above; afterwards getTile reports -1 there.
            runScript(new short[][]{{45, 11 * 40 + 6, -1}});
            assertEquals(-1, GameManager.getTile(100, 180, 1, false, false));
            press(Canvas.KEY_NUM6);
            ticks(15);
            release(Canvas.KEY_NUM6);
            // Holding right for 15 ticks must stop the player before x 96, short of the cell at x
            // 100 that is now blocked.
            assertTrue("stopped at " + player.posX, player.posX < 96);
        }
    }

    @Test
    public void aFadeHoldsScriptsUntilItEnds() {
        synchronized (game) {
            newGame();
            GameManager.fadeOut();
            ticks(10);
            // Started during a fade, the script pauses at once. Var 40 stays 0 four ticks later
            // and is set only after the fade ends within eight more ticks.
            runScript(new short[][]{{46}, {0, 1}, {2, 40, 0, 0, 1}});
            assertTrue(game.scriptPaused);
            ticks(4);
            assertEquals(0, GameManager.scriptVars[40]);
            ticks(8);
            assertFalse(game.scriptPaused);
            assertEquals(1, GameManager.scriptVars[40]);
        }
    }

    @Test
    public void op21ShowsTheResultsUntilFire() {
        synchronized (game) {
            newGame();
            GameManager.killCounts[37] = 2;
            // With a kill count recorded, op 21 brings up the results within 25 ticks; that state
            // holds through further ticks and returns to play only on fire.
            runScript(new short[][]{{21}});
            ticks(25);
            assertEquals(GameManager.STATE_RESULTS, GameManager.gameState);
            paint();
            ticks(5);
            assertEquals(GameManager.STATE_RESULTS, GameManager.gameState);
            tap(Canvas.KEY_NUM5);
            assertEquals(GameManager.STATE_PLAY, GameManager.gameState);
        }
    }

    @Test
    public void cutsceneAndStoryModeHoldThePlayer() {
        synchronized (game) {
            newGame();
            Actor player = Actor.player;
            // After these two ops, holding right does not move the player. Op 44 alone restores
            // walking, but attacks stay locked and the player's state stays 0 until op 51 clears
            // the lock a tick later.
            runScript(new short[][]{{43}, {50}});
            int x = player.posX;
            press(Canvas.KEY_NUM6);
            ticks(5);
            assertEquals(x, player.posX);
            runScript(new short[][]{{44}});
            press(Canvas.KEY_NUM6);
            ticks(5);
            release(Canvas.KEY_NUM6);
            assertTrue(player.posX > x);
            ticks(2);
            press(Canvas.KEY_NUM5);
            ticks(3);
            release(Canvas.KEY_NUM5);
            assertTrue(GameManager.attackLocked);
            assertEquals("no attack in story mode", 0, player.state);
            runScript(new short[][]{{51}});
            ticks(1);
            assertFalse(GameManager.attackLocked);
        }
    }

    @Test
    public void theCameraTrailAndScriptedWalkFollowTheirActors() {
        synchronized (game) {
            newGame();
            Actor head = actor(1);
            // Op 54 on actor 6 puts the camera 160 left of that actor. The other rows make actor 1
            // record a trail and walk to x 200 on ground 150. The last row runs only after the
            // walk ends, so var 42 is 0 after 10 ticks and 1 once the actor arrives.
            runScript(new short[][]{{54, 6, 0}, {79, 0, 4, 1, 0}, {40, 1, 0, 4, 200, 150, 1}, {2, 42, 0, 0, 1}});
            assertEquals(actor(6).posX - 160, GameManager.getCameraX());
            ticks(10);
            assertEquals(0, GameManager.scriptVars[42]);
            // trackData holds the newest point first, with x at index 0 and ground y at index 2;
            // the older x at index 3 lies behind the walking actor, so it is smaller.
            int[] trail = head.trackData;
            assertEquals(head.posX, trail[0]);
            assertEquals(head.groundY, trail[2]);
            assertTrue("older points follow", trail[3] < head.posX);
            paint();
            ticks(30);
            assertEquals(200, head.posX);
            assertEquals(150, head.groundY);
            assertEquals(1, GameManager.scriptVars[42]);
        }
    }

    @Test
    public void op53EndsTheLoop() throws Exception {
        synchronized (game) {
            newGame();
            // Op 53 stops the game loop, so isRunning is false straight after.
            runScript(new short[][]{{53}});
            assertFalse(game.isRunning());
        }
        // The sleep comes after the synchronized block has released the game's lock.
        Thread.sleep(300);
    }
}

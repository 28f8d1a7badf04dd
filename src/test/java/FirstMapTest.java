import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FirstMapTest extends GameTestBase {
    @Test
    public void newGameLoadsMapZeroWithThePlayerAndItsStartingItems() {
        synchronized (game) {
            newGame();
            assertEquals(GameManager.STATE_PLAY, GameManager.gameState);
            assertEquals(0, GameManager.currentMapIndex);
            assertSame(actor(0), Actor.player);
            assertEquals(34, Actor.player.typeId);
            assertEquals(10, GameManager.items[0].count);
            assertSame(GameManager.items[1], GameManager.getWeapon());
            assertSame(GameManager.items[7], GameManager.equipment[1]);
            assertSame(GameManager.items[24], GameManager.equipment[2]);
            assertEquals(Actor.player.maxHp, Actor.player.hp);
            paint();
        }
    }

    @Test
    public void holdingRightWalksUntilTheRock() {
        synchronized (game) {
            newGame();
            Actor player = Actor.player;
            int startX = player.posX;
            press(Canvas.KEY_NUM6);
            ticks(3);
            assertTrue(player.posX > startX);
            ticks(30);
            release(Canvas.KEY_NUM6);
            ticks(1);
            // The rock fills cells 8-9 of rows 10-12: x 128 to 160 at the player's y of 180.
            assertEquals(-1, GameManager.getTile(130, player.groundY, 1, false, false));
            assertTrue("stopped at " + player.posX, player.posX < 128 && player.posX > 110);
            int stoppedX = player.posX;
            ticks(5);
            assertEquals(stoppedX, player.posX);
        }
    }

    @Test
    public void fireNextToAMonsterHurtsItAndShowsTheDamage() {
        synchronized (game) {
            newGame();
            Actor player = Actor.player;
            Actor monster = actor(4);
            player.posX = monster.posX - 40;
            player.groundY = player.fallY = monster.groundY;
            int hp = monster.hp;
            press(Canvas.KEY_NUM5);
            for (int i = 0; i < 20 && monster.hp == hp; ++i) {
                ticks(1);
            }
            release(Canvas.KEY_NUM5);
            assertTrue(monster.hp < hp);
            boolean number = false;
            for (int i = GameManager.fixedActorCount; i < GameManager.actorSlotCount; ++i) {
                number |= actor(i).typeId == 2 && !actor(i).hasFlag(64) && actor(i).parent == monster;
            }
            assertTrue(number);
            paint();
        }
    }

    @Test
    public void aMonsterAtZeroHpDiesAndGivesExpAndAKill() {
        synchronized (game) {
            newGame();
            Actor player = Actor.player;
            Actor monster = actor(4);
            player.posX = monster.posX - 40;
            player.groundY = player.fallY = monster.groundY;
            monster.hp = 1;
            press(Canvas.KEY_NUM5);
            ticks(6);
            release(Canvas.KEY_NUM5);
            ticks(30);
            assertEquals(0, monster.hp);
            assertTrue(monster.hasFlag(64));
            assertTrue(GameManager.exp > 0 || player.level > 1);
            assertEquals(1, GameManager.killCounts[37]);
        }
    }

    @Test
    public void monstersBeatThePlayerThenGameOverThenTitle() {
        synchronized (game) {
            newGame();
            Actor player = Actor.player;
            GameManager.items[0].count = 0;
            player.hp = 40;
            player.posX = actor(4).posX - 30;
            player.groundY = player.fallY = actor(4).groundY;
            for (int i = 0; i < 1500 && GameManager.gameState != GameManager.STATE_GAME_OVER; ++i) {
                ticks(1);
            }
            assertEquals(0, player.hp);
            assertEquals(GameManager.STATE_GAME_OVER, GameManager.gameState);
            paint();
            tap(Canvas.KEY_NUM5);
            assertEquals(GameManager.STATE_TITLE, GameManager.gameState);
        }
    }
}

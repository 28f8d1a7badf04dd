/*
 * Plays the opening of map 0 through the running game: each test starts a new game, moves the
 * player with standBefore or held keys, runs ticks and checks positions, hit points, spawned
 * actors and the game state. Every test holds the game's lock from start to end, so the game's own
 * loop cannot tick between its steps. Most tests strike monster 4.
 */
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
            // A new game gives ten of items[0], the potion the star key drinks; later counts start
            // from this ten.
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
            // Three ticks with NUM6 held show the first steps, and the 30 that follow give time to
            // reach the rock.
            ticks(3);
            assertTrue(player.posX > startX);
            ticks(30);
            release(Canvas.KEY_NUM6);
            ticks(1);
            // The rock fills cells 8-9 of rows 10-12: x 128 to 160 at the player's y of 180.
            assertEquals(-1, GameManager.getTile(130, player.groundY, 1, false, false));
            assertTrue("stopped at " + player.posX, player.posX < 128 && player.posX > 110);
            int stoppedX = player.posX;
            // With NUM6 released, five more ticks must leave posX where it stopped.
            ticks(5);
            assertEquals(stoppedX, player.posX);
        }
    }

    @Test
    public void fireNextToAMonsterHurtsItAndShowsTheDamage() {
        synchronized (game) {
            newGame();
            Actor monster = actor(4);
            standBefore(monster, 40);
            int hp = monster.hp;
            press(Canvas.KEY_NUM5);
            // This polls up to 20 ticks and stops at the first drop in hp, rather than waiting a
            // fixed count.
            for (int i = 0; i < 20 && monster.hp == hp; ++i) {
                ticks(1);
            }
            release(Canvas.KEY_NUM5);
            assertTrue(monster.hp < hp);
            // The damage number is a type 2 actor spawned with the struck monster as its parent.
            assertNotNull(spawned(2, monster));
            paint();
        }
    }

    @Test
    public void aCriticalDamageNumberPaintsInItsSecondColour() {
        synchronized (game) {
            newGame();
            // The base critical is set to 1000 so that the hit comes out critical.
            GameManager.baseCritical = 1000;
            Actor monster = actor(4);
            standBefore(monster, 40);
            press(Canvas.KEY_NUM5);
            Actor number = null;
            // The number can exist before it is marked struck, so the loop looks it up again each
            // tick until both hold.
            for (int i = 0; i < 40 && (number == null || !number.struck); ++i) {
                ticks(1);
                number = spawned(2, monster);
            }
            release(Canvas.KEY_NUM5);
            assertTrue(number.struck);
            for (int i = 0; i < 5 && number.getAnimId() != 1; ++i) {
                ticks(1);
            }
            assertEquals(1, number.getAnimId());
            ticks(1);
            // One tick after animation 1 starts, slot 0 of the number's sprite ids holds the id
            // from slot 1.
            assertEquals(number.spriteIds[1], number.spriteIds[0]);
            paint();
        }
    }

    @Test
    public void aMonsterAtZeroHpDiesAndPaysOnceThoughStruckAgainWhileDying() {
        synchronized (game) {
            newGame();
            Actor monster = actor(4);
            // Monsters 5 and 6 are disabled so that only monster 4 can die and pay; its drop table
            // is the same one pickUpDrop sets in GrowthTest.
            actor(5).disabled = true;
            actor(6).disabled = true;
            monster.dropTable = new short[]{0, 100, 2, 0, 4, 0, 5, 15};
            standBefore(monster, 40);
            monster.hp = 1;
            press(Canvas.KEY_NUM5);
            for (int i = 0; i < 40 && monster.state != 8; ++i) {
                ticks(1);
            }
            assertEquals(8, monster.state);
            // For 30 ticks FIRE stays held and the player is put back 30 px before the monster,
            // which is still in state 8, so it is struck again while dying.
            for (int i = 0; i < 30; ++i) {
                standBefore(monster, 30);
                ticks(1);
            }
            release(Canvas.KEY_NUM5);
            // Drops are counted two ways: potions already picked up raise items[0] above its ten,
            // and this monster's type 5 actors still live are drops not yet taken. Together they
            // must make exactly one.
            int drops = GameManager.items[0].count - 10;
            for (int i = GameManager.fixedActorCount; i < GameManager.actorSlotCount; ++i) {
                if (actor(i).typeId == 5 && actor(i).parent == monster && !actor(i).hasFlag(64)) {
                    ++drops;
                }
            }
            assertTrue(monster.hasFlag(64));
            assertEquals(1, drops);
            assertEquals(15, GameManager.exp);
            assertEquals(1, GameManager.killCounts[37]);
        }
    }

    @Test
    public void monstersBeatThePlayerThenGameOverThenTitle() {
        synchronized (game) {
            newGame();
            Actor player = Actor.player;
            // With no potions left, nothing heals the player, and 40 hp lets the monsters finish
            // within the 1500-tick bound.
            GameManager.items[0].count = 0;
            player.hp = 40;
            standBefore(actor(4), 30);
            for (int i = 0; i < 1500 && GameManager.gameState != GameManager.STATE_GAME_OVER; ++i) {
                ticks(1);
            }
            assertEquals(0, player.hp);
            assertEquals(GameManager.STATE_GAME_OVER, GameManager.gameState);
            paint();
            // From game over, one tap of NUM5 leads back to the title.
            tap(Canvas.KEY_NUM5);
            assertEquals(GameManager.STATE_TITLE, GameManager.gameState);
        }
    }
}

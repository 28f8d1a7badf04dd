/*
 * Checks the player's growth and upkeep in the running game: level-ups from kill exp and the cap
 * at level 99, skill keys and their MP cost, the star key and the automatic potion, equipment
 * stats, picking up drops, and the hit combo. Each test starts a new game under the game's lock.
 * Several tests earn exp or a drop through killMonster from the base class. pickUpDrop is shared
 * by both rounds of the drop test and makes its own assertions along the way.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GrowthTest extends GameTestBase {
    @Test
    public void enoughExpRaisesLevelMaxHpAndSkillPoints() {
        synchronized (game) {
            newGame();
            Actor player = Actor.player;
            int maxHp = player.maxHp;
            // Exp starts one below the threshold, so any exp from the kill crosses it.
            GameManager.exp = GameManager.nextLevelExp - 1;
            killMonster();
            assertEquals(2, player.level);
            assertTrue(player.maxHp > maxHp);
            assertEquals(2, GameManager.skillPoints);
            assertEquals(2, GameManager.skillSlots);
            // After the level-up, the next threshold is 100 and the exp carried over stays below
            // it.
            assertEquals(100, GameManager.nextLevelExp);
            assertTrue(GameManager.exp < GameManager.nextLevelExp);
        }
    }

    @Test(timeout = 20000)
    public void aKillAtLevelNinetyNineRaisesNothing() {
        synchronized (game) {
            newGame();
            Actor player = Actor.player;
            player.level = 99;
            // Stats are recomputed for level 99 before hp is halved, so maxHp already matches the
            // new level.
            GameManager.updatePlayerStats();
            // Half of maxHp is above the third that sets off the automatic potion, so hp can
            // change here only through a level-up heal.
            player.hp = player.maxHp / 2;
            ticks(1);
            killMonster();
            assertEquals(99, player.level);
            assertEquals(0, GameManager.skillPoints);
            assertEquals("no level-up heal", player.maxHp / 2, player.hp);
        }
    }

    @Test
    public void aSkillKeyEntersItsStateAndPaysMpButNotWithoutMp() {
        synchronized (game) {
            newGame();
            Actor player = Actor.player;
            int mp = player.mp;
            // NUM1 uses skill 0. The extra tick lets the player enter state 17, pay skillCost(0)
            // and spawn the skill's type 3 actor.
            tap(Canvas.KEY_NUM1);
            ticks(1);
            assertEquals(17, player.state);
            assertEquals(mp - GameManager.skillCost(0), player.mp);
            assertNotNull(spawned(3, Actor.player));
            // Twenty ticks are enough for the skill to end and the player to return to state 0.
            ticks(20);
            assertEquals(0, player.state);
            // With MP one short of the cost, the key must change neither the state nor the MP.
            player.mp = GameManager.skillCost(0) - 1;
            tap(Canvas.KEY_NUM1);
            ticks(1);
            assertEquals(0, player.state);
            assertEquals(GameManager.skillCost(0) - 1, player.mp);
            player.mp = player.maxMp;
            // MP is refilled so that only the unlearned skill, not a lack of MP, can stop NUM3.
            tap(Canvas.KEY_NUM3);
            ticks(1);
            assertEquals("an unlearned skill does nothing", 0, player.state);
        }
    }

    @Test
    public void starDrinksOneHpPotion() {
        synchronized (game) {
            newGame();
            Actor player = Actor.player;
            player.hp = player.maxHp - 150;
            tap(Canvas.KEY_STAR);
            // From maxHp - 150, one potion lands at maxHp - 50, a gain of 100, and uses one of the
            // ten.
            assertEquals(player.maxHp - 50, player.hp);
            assertEquals(9, GameManager.items[0].count);
        }
    }

    @Test
    public void theAutomaticPotionFiresBelowAThirdOfHp() {
        synchronized (game) {
            newGame();
            Actor player = Actor.player;
            GameManager.items[0].count = 1;
            // An MP potion is placed in quick slot 1 to show that the automatic potion chooses
            // only items[0].
            GameManager.quickSlots[1] = 2;
            GameManager.items[2].count = 5;
            // maxHp / 3 is the edge. At exactly that value nothing happens, and one below it the
            // potion is drunk. With maxHp 300, hp 100 holds, while hp 99 becomes 99 plus the
            // potion's value.
            player.hp = player.maxHp / 3;
            ticks(1);
            assertEquals(player.maxHp / 3, player.hp);
            player.hp = player.maxHp / 3 - 1;
            ticks(1);
            assertEquals(player.maxHp / 3 - 1 + GameManager.items[0].value, player.hp);
            assertEquals(0, GameManager.items[0].count);
            assertEquals("the MP potion is left alone", 5, GameManager.items[2].count);
        }
    }

    @Test
    public void equippingChangesTheStatsItGives() {
        synchronized (game) {
            newGame();
            Actor player = Actor.player;
            int maxHp = player.maxHp;
            int dodge = GameManager.getEquipmentStats(GameManager.equipment)[5];
            // Passing true makes addItem equip item 8 at once, into slot 1 in place of item 7.
            GameManager.addItem(8, 1, true);
            assertSame(GameManager.items[8], GameManager.equipment[1]);
            assertEquals(maxHp + 70, player.maxHp);
            assertEquals(dodge + 20, GameManager.getEquipmentStats(GameManager.equipment)[5]);
            assertEquals("the old armour goes back to the bag", 1, GameManager.items[7].count);
            GameManager.unequip(GameManager.equipment[1]);
            // Unequipping item 8 leaves maxHp 50 below the start. So item 7 gave 50, and item 8,
            // which added 70 more, gives 120.
            assertEquals(maxHp - 50, player.maxHp);
        }
    }

    /** Kills monster 4 with a sure drop of the HP potion, steps away, then walks over the drop. */
    private static void pickUpDrop() {
        actor(4).dropTable = new short[]{0, 100, 2, 0, 4, 0, 5, 15};
        Actor monster = killMonster();
        Actor drop = spawned(5, monster);
        // The fallen drop waits in state 2 until the player reaches it.
        assertEquals(2, drop.state);
        standBefore(drop, 50);
        // Standing 50 px away for two ticks must not pick it up; four ticks of walking right close
        // the gap.
        ticks(2);
        assertEquals("not yet", 2, drop.state);
        press(Canvas.KEY_NUM6);
        ticks(4);
        release(Canvas.KEY_NUM6);
        ticks(2);
        assertTrue(drop.hasFlag(64));
    }

    @Test
    public void walkingOverADropPicksItUpOrSaysTooMany() {
        synchronized (game) {
            newGame();
            pickUpDrop();
            assertEquals(11, GameManager.items[0].count);
            assertEquals("得到小还丹", game.message);

            newGame();
            // At MAX_ITEM_COUNT the pickup is refused, and the count stays at the cap.
            GameManager.items[0].count = GameManager.MAX_ITEM_COUNT;
            pickUpDrop();
            assertEquals(GameManager.MAX_ITEM_COUNT, GameManager.items[0].count);
            assertEquals("小还丹过多", game.message);
        }
    }

    @Test
    public void hitsCountTheComboAndItRunsOut() {
        synchronized (game) {
            newGame();
            // Monsters 4 to 6 are disabled, yet hits on monster 6 still count toward the combo.
            for (int i = 4; i <= 6; ++i) {
                actor(i).disabled = true;
            }
            standBefore(actor(6), 40);
            press(Canvas.KEY_NUM5);
            for (int i = 0; i < 40 && GameManager.comboCount < 2; ++i) {
                ticks(1);
            }
            release(Canvas.KEY_NUM5);
            assertTrue(GameManager.comboCount >= 2);
            assertTrue(GameManager.hud.isShown(2));
            assertEquals(GameManager.comboCount, GameManager.maxCombo);
            // Forty ticks without a hit let the combo run out and HUD element 2 hide.
            ticks(40);
            assertEquals(0, GameManager.comboCount);
            assertFalse(GameManager.hud.isShown(2));
        }
    }
}

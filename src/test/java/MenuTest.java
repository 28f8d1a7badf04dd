/*
 * Drives the menu pages of the running game through the merchant's question and the soft keys: the
 * shop, storage, skills, items and save pages, and the paid unlock that lets the merchant's script
 * go on. Each test starts a new game under the game's lock and presses keys with tap, which also
 * runs one tick. askMerchant visits actor 2 and picks an answer by its index. The billing state is
 * reset after each test, because the game and its static state carry over from one test to the
 * next.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class MenuTest extends GameTestBase {
    /** Steps up to the merchant and picks option n of his question. */
    private static void askMerchant(int option) {
        visit(actor(2));
        tap(Canvas.KEY_NUM5);
        // Each NUM8 tap moves the choice down one option, so option 0 needs no NUM8.
        for (int i = 0; i < option; ++i) {
            tap(Canvas.KEY_NUM8);
        }
        tap(Canvas.KEY_NUM5);
    }

    @After
    public void unpaid() {
        SmsBilling.setPaid(false);
    }

    @Test
    public void buyingTakesThePriceAndIsRefusedWithoutGold() {
        synchronized (game) {
            newGame();
            // With 30 gold, the first potion costs 20 and leaves 10, which is too little to buy a
            // second.
            GameManager.gold = 30;
            askMerchant(0);
            assertEquals(Menu.PAGE_SHOP, game.menu.page);
            paint();
            tap(Canvas.KEY_NUM5);
            assertEquals(11, GameManager.items[0].count);
            assertEquals(10, GameManager.gold);
            tap(Canvas.KEY_NUM5);
            assertEquals(11, GameManager.items[0].count);
            assertEquals(10, GameManager.gold);
            assertEquals("金钱不足", game.message);
            // NUM0 closes the shop, and by then the merchant's script must have finished.
            tap(Canvas.KEY_NUM0);
            assertFalse(game.menu.isOpen());
            assertFalse("the merchant's script went on", actor(2).scriptRunning);
        }
    }

    @Test
    public void storageMovesItemsBothWays() {
        synchronized (game) {
            newGame();
            askMerchant(1);
            assertEquals(Menu.PAGE_STORAGE, game.menu.page);
            // Two NUM5 taps move two of the ten potions into storage. After NUM6, one more NUM5
            // moves one potion back.
            tap(Canvas.KEY_NUM5);
            tap(Canvas.KEY_NUM5);
            assertEquals(8, GameManager.items[0].count);
            assertEquals(2, GameManager.items[0].stored);
            tap(Canvas.KEY_NUM6);
            paint();
            tap(Canvas.KEY_NUM5);
            assertEquals(9, GameManager.items[0].count);
            assertEquals(1, GameManager.items[0].stored);
        }
    }

    @Test
    public void theSkillsPageSpendsAPoint() {
        synchronized (game) {
            newGame();
            GameManager.skillPoints = 2;
            GameManager.skillSlots = 2;
            // A one-off script opens the skills page. scriptVars[41] reads 1 once the page has
            // closed, which shows the script went on past the page.
            runScript(new short[][]{{14}, {2, 41, 0, 0, 1}});
            assertEquals(Menu.PAGE_SKILLS, game.menu.page);
            // NUM5 spends one of the two points on skill 0 and raises it to 2.
            tap(Canvas.KEY_NUM5);
            assertEquals(2, GameManager.skills[0]);
            assertEquals(1, GameManager.skillPoints);
            tap(Canvas.KEY_NUM8);
            tap(Canvas.KEY_NUM5);
            assertEquals("no slot is left", 0, GameManager.skills[1]);
            assertEquals(1, GameManager.skillPoints);
            paint();
            tap(Canvas.KEY_NUM0);
            assertEquals(1, GameManager.scriptVars[41]);
        }
    }

    @Test
    public void theLeftSoftKeyOpensTheMenuToWearAWeaponAndSpendASkillPoint() {
        synchronized (game) {
            newGame();
            GameManager.addItem(5, 1, false);
            GameManager.skillPoints = 1;
            GameManager.skillSlots = 2;
            // -6 is the left soft key, and it opens the menu on the items page.
            tap(-6);
            assertEquals(Menu.PAGE_ITEMS, game.menu.page);
            int[] entries = game.menu.entries();
            // Each NUM8 tap moves the selection one entry down, until it rests on item 5, the
            // weapon added above.
            for (int i = 0; entries[i] != 5; ++i) {
                tap(Canvas.KEY_NUM8);
            }
            tap(Canvas.KEY_NUM5);
            assertSame(GameManager.items[5], GameManager.getWeapon());
            // Wearing item 5 puts the old weapon, item 1, back in the bag.
            assertEquals(1, GameManager.items[1].count);
            // NUM6 turns to the skills page, where NUM8 and then NUM5 learn skill 1 with the last
            // point.
            tap(Canvas.KEY_NUM6);
            assertEquals(Menu.PAGE_SKILLS, game.menu.page);
            tap(Canvas.KEY_NUM8);
            tap(Canvas.KEY_NUM5);
            assertEquals(1, GameManager.skills[1]);
            assertEquals(0, GameManager.skillPoints);
            // -7 closes the menu.
            tap(-7);
            assertFalse(game.menu.isOpen());
            visit(actor(1));
            assertNotNull(game.getActiveDialog());
            // While the NPC's dialog is open, the left soft key does not open the menu.
            tap(-6);
            assertFalse("a dialog keeps its keys", game.menu.isOpen());
        }
    }

    @Test
    public void aSaveAndContinueBringTheGameBack() {
        synchronized (game) {
            newGame();
            Actor player = Actor.player;
            player.level = 3;
            GameManager.updatePlayerStats();
            GameManager.exp = 17;
            GameManager.items[3].count = 4;
            askMerchant(2);
            assertEquals(Menu.PAGE_SAVE, game.menu.page);
            // Hp and mp are set after the page opens, just before saving, so that the values saved
            // are known.
            player.hp = 211;
            player.mp = 22;
            // NUM8 and then NUM5 save into the entry below the first, and NUM0 closes the page;
            // the position is noted to compare after loading.
            tap(Canvas.KEY_NUM8);
            tap(Canvas.KEY_NUM5);
            tap(Canvas.KEY_NUM0);
            int x = player.posX;
            int y = player.groundY;

            // A new game resets the level to 1, so the values checked below can only come from the
            // save.
            newGame();
            assertEquals(1, Actor.player.level);
            GameManager.gameState = GameManager.STATE_TITLE;
            // Two rounds of NUM8 then NUM5 on the title screen reach the entry saved above, and 20
            // ticks let the map load.
            tap(Canvas.KEY_NUM8);
            tap(Canvas.KEY_NUM5);
            tap(Canvas.KEY_NUM8);
            tap(Canvas.KEY_NUM5);
            ticks(20);
            assertEquals(GameManager.STATE_PLAY, GameManager.gameState);
            assertEquals(0, GameManager.currentMapIndex);
            assertEquals(x, Actor.player.posX);
            assertEquals(y, Actor.player.groundY);
            assertEquals(3, Actor.player.level);
            assertEquals(211, Actor.player.hp);
            assertEquals(22, Actor.player.mp);
            assertEquals(17, GameManager.exp);
            assertEquals(4, GameManager.items[3].count);
            assertSame(GameManager.items[1], GameManager.getWeapon());
            // restoringSave is back to false once loading is over.
            assertFalse(GameManager.restoringSave);
        }
    }

    @Test
    public void theTrialEndsWhileBillingIsUnpaid() {
        synchronized (game) {
            newGame();
            askMerchant(3);
            ticks(1);
            // Unpaid, option 3 leaves unlock 1 locked and shows a dialog.
            assertFalse(game.hasUnlocked(1));
            assertNotNull(game.getActiveDialog());
            tap(Canvas.KEY_NUM5);
            // After the dialog is dismissed, the merchant's script stays waiting and the game
            // stays on map 0.
            ticks(10);
            assertNull(game.getActiveDialog());
            assertTrue(actor(2).scriptWaiting);
            assertFalse(game.hasUnlocked(1));
            assertEquals(0, GameManager.currentMapIndex);
        }
    }

    @Test
    public void aPaidUnlockLetsTheScriptGoOn() {
        synchronized (game) {
            newGame();
            SmsBilling.setPaid(true);
            askMerchant(3);
            ticks(1);
            assertTrue(game.hasUnlocked(1));
            assertNotNull("the merchant speaks on", game.getActiveDialog());
            tap(Canvas.KEY_NUM5);
            // Paid, dismissing the dialog lets the script go on, and within 25 ticks it moves the
            // game to map 5.
            ticks(25);
            assertEquals(5, GameManager.currentMapIndex);
        }
    }
}

/*
 * Drives scripted dialogs and script ops through the shared game test base. Each test holds the
 * game's lock while it does the same steps: it starts a new game, then talks to an actor or runs a
 * hand-built script given as rows of shorts, then advances ticks and taps keys. It then checks
 * dialogs, script variables, tasks, items, gold and experience, reading them back from the static
 * fields of GameManager.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScriptTest extends GameTestBase {
    @Test
    public void aTalkWaitsForFireThenTheScriptGoesOn() {
        // Holding the game's monitor for the whole test keeps any other code that locks on game
        // from running between the steps below.
        synchronized (game) {
            newGame();
            visit(actor(1));
            Dialog talk = game.getActiveDialog();
            assertNotNull(talk);
            assertTrue(actor(1).scriptWaiting);
            // Twenty ticks with no key pressed must leave the same dialog open, because the talk
            // advances only on fire.
            ticks(20);
            assertSame(talk, game.getActiveDialog());
            // KEY_NUM5 acts as fire; after it the next dialog of the actor's script replaces the
            // talk.
            tap(Canvas.KEY_NUM5);
            assertNotNull(game.getActiveDialog());
            assertNotSame("the question follows", talk, game.getActiveDialog());
            paint();
        }
    }

    @Test
    public void anOptionsDialogStoresTheChosenIndex() {
        synchronized (game) {
            newGame();
            visit(actor(1));
            tap(Canvas.KEY_NUM5);
            // KEY_NUM8 moves the choice down one option before fire confirms it, so index 1 is
            // stored in scriptVars[12] and task 0 stays unaccepted.
            tap(Canvas.KEY_NUM8);
            tap(Canvas.KEY_NUM5);
            assertEquals(1, GameManager.scriptVars[12]);
            assertFalse(GameManager.tasks[0].accepted);
        }
    }

    @Test
    public void aTaskIsAcceptedCompletedAndPaidOnce() {
        synchronized (game) {
            newGame();
            visit(actor(1));
            tap(Canvas.KEY_NUM5);
            // Fire is pressed here on the first option instead, which accepts task 0 and makes it
            // the current task.
            tap(Canvas.KEY_NUM5);
            assertTrue(GameManager.tasks[0].accepted);
            assertSame(GameManager.tasks[0], GameManager.getCurrentTask());
            tap(Canvas.KEY_NUM5);
            tap(Canvas.KEY_NUM5);
            assertNull(game.getActiveDialog());

            visit(actor(1));
            tap(Canvas.KEY_NUM5);
            assertFalse("not paid while bandits stand", GameManager.tasks[0].rewarded);
            // Setting hp to 0 for actors 4 to 6 meets the task's condition; the visit just before,
            // with them alive, left it unpaid.
            for (int i = 4; i <= 6; ++i) {
                actor(i).hp = 0;
            }
            int gold = GameManager.gold;
            visit(actor(1));
            assertTrue(GameManager.tasks[0].rewarded);
            // The reward is 200 gold and 60 experience, and completion clears the current task;
            // once its dialogs close, two ticks raise the player to level 2.
            assertEquals(gold + 200, GameManager.gold);
            assertEquals(60, GameManager.exp);
            assertNull(GameManager.getCurrentTask());
            tap(Canvas.KEY_NUM5);
            tap(Canvas.KEY_NUM5);
            ticks(2);
            assertEquals(2, Actor.player.level);

            // A third visit must not pay again: gold stays at the saved value plus 200.
            visit(actor(1));
            tap(Canvas.KEY_NUM5);
            assertEquals(gold + 200, GameManager.gold);
        }
    }

    @Test
    public void aYesNoBoxStoresItsAnswer() {
        synchronized (game) {
            newGame();
            // The answer of the first row's box lands in scriptVars[20]; the second row, which
            // sets scriptVars[21] to 7, is held until the box is answered, so it is still 0 here.
            runScript(new short[][]{{13, 20}, {2, 21, 0, 0, 7}});
            assertNotNull(game.getActiveDialog());
            assertEquals(0, GameManager.scriptVars[21]);
            // Moving down and then pressing fire answers with index 1, and only then does the held
            // row run.
            tap(Canvas.KEY_NUM8);
            tap(Canvas.KEY_NUM5);
            assertEquals(1, GameManager.scriptVars[20]);
            assertEquals(7, GameManager.scriptVars[21]);
        }
    }

    @Test
    public void op26ClosesTheOpenDialogAndItsScriptGoesOn() {
        synchronized (game) {
            newGame();
            // This talk leaves its actor waiting. The second script closes that dialog with op 26:
            // the dialog is still open two ticks in and gone by six. By then the closing rows of
            // both scripts have set vars 22 and 23.
            Actor talker = runScript(new short[][]{{11, -1, 1, -1, 0}, {2, 22, 0, 0, 1}});
            assertTrue(talker.scriptWaiting);
            runScript(new short[][]{{0, 3}, {26}, {2, 23, 0, 0, 1}});
            ticks(2);
            assertNotNull(game.getActiveDialog());
            ticks(4);
            assertNull(game.getActiveDialog());
            assertEquals(1, GameManager.scriptVars[22]);
            assertEquals(1, GameManager.scriptVars[23]);
        }
    }

    @Test
    public void aVariableTestJumpsAsTheOpSays() {
        synchronized (game) {
            newGame();
            // Row 1 sets var 30 to 5. The assertions show that the test in row 2 skips rows 3 and
            // 4, while the test in row 5 lets rows 6 and 7 run.
            runScript(new short[][]{
                    {2, 30, 0, 0, 5},
                    {3, 30, 0, 0, 3, 3},
                    {2, 31, 0, 0, 1},
                    {2, 32, 0, 0, 1},
                    {3, 30, 4, 0, 5, 6},
                    {2, 33, 0, 0, 1},
                    {2, 34, 0, 0, 1}});
            assertEquals(5, GameManager.scriptVars[30]);
            assertEquals(0, GameManager.scriptVars[31]);
            assertEquals(0, GameManager.scriptVars[32]);
            assertEquals(1, GameManager.scriptVars[33]);
            assertEquals(1, GameManager.scriptVars[34]);
        }
    }

    @Test
    public void itemSwitchAndPuzzleOpsChangeTheGame() {
        synchronized (game) {
            newGame();
            // The assertions read back each row's effect. Item 3 reaches 2 and opens a dialog,
            // which fire must close before item 3 drops to 1. Var 43 gets 9, and vars 44 and 45
            // end at 1 and 0. Equipment slot 2 and the weapon end empty, item 24 holds 1 and item
            // 1 holds 0.
            runScript(new short[][]{{64, 3, 2, 1}, {65, 3, 1, 0}, {66, 1, 43, 9}, {63, 3, 2}, {62, 44},
                    {63, 1, 1}, {62, 45}, {74, 2}, {73, 1}});
            assertEquals(2, GameManager.items[3].count);
            assertNotNull("得到 box", game.getActiveDialog());
            tap(Canvas.KEY_NUM5);
            assertEquals(1, GameManager.items[3].count);
            assertEquals(9, GameManager.scriptVars[43]);
            assertEquals(1, GameManager.scriptVars[44]);
            assertEquals(0, GameManager.scriptVars[45]);
            assertNull(GameManager.equipment[2]);
            assertEquals(1, GameManager.items[24].count);
            assertNull(GameManager.getWeapon());
            assertEquals(0, GameManager.items[1].count);
        }
    }

    @Test
    public void aTipClosesByItself() {
        synchronized (game) {
            newGame();
            // The tip closes on its own between three and six ticks, and the row after it waits
            // for that: var 46 is still 0 at three ticks and is 1 once the tip is gone.
            runScript(new short[][]{{25, 1, 5, 0}, {2, 46, 0, 0, 1}});
            assertNotNull(game.getActiveDialog());
            ticks(3);
            assertEquals(0, GameManager.scriptVars[46]);
            ticks(3);
            assertNull(game.getActiveDialog());
            assertEquals(1, GameManager.scriptVars[46]);
        }
    }
}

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
}

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest {
    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    @Test
    public void deliversByKeysUpToTheNextLevelAndTheScoreTable() {
        GameController c = Phone.controller;
        Phone.enterLevel(0);
        Phone.keys(6, 8, 5, 6, 6, 5);
        Phone.await(() -> c.scoreTable.points[0] == 1);
        Phone.keys(8, 8, 5);
        assertEquals(1, c.heldItem);
        assertEquals(2, c.cursorX);
        Phone.keys(6, 6, 6, 5);
        Phone.await(() -> c.screenId == 71 && c.currentLevel == 1);
        assertEquals(3, c.scoreTable.points[0]);

        Phone.key(11);
        Phone.enterLevel(2);
        Phone.keys(6, 8, 5, 6, 5);
        Phone.keys(8, 8, 5, 6, 6, 5);
        Phone.keys(8, 8, 4, 4, 5, 6, 5);
        Phone.keys(8, 8, 5, 6, 5);
        Phone.keys(8, 8, 8, 5, 6, 6, 5);
        Phone.await(() -> c.screenId == 9);
        assertEquals(12, c.scoreTable.points[2]);
        assertEquals(15, c.scoreTable.total());
        // Play again
        Phone.key(5);
        Phone.await(() -> Phone.screen.gameMode == 1 && Phone.screen.mapBuffer[1][1] == 1);
        Phone.keys(10, 11);
    }

    @Test
    public void dragsAnItemByTouch() {
        GameController c = Phone.controller;
        Phone.enterLevel(0);
        int before = c.scoreTable.total();
        Phone.screen.pointerPressed(45, 30);
        Phone.screen.pointerDragged(75, 30);
        Phone.screen.pointerDragged(105, 30);
        Phone.screen.pointerReleased(105, 30);
        assertEquals(0, c.heldItem);
        assertEquals(0, Phone.screen.mapBuffer[1][1]);
        Phone.tap(105, 30);
        Phone.await(() -> c.scoreTable.total() == before + 1);
        // the bottom bar's right arrow
        Phone.tap(180, 312);
        assertEquals(4, c.cursorX);
        Phone.keys(10, 11);
    }

    @Test
    public void refusesADropOnAWallOrAnotherItem() {
        GameController c = Phone.controller;
        Phone.enterLevel(0);
        Phone.keys(6, 8, 5, 2, 5);
        assertEquals(0, c.heldItem);
        Phone.keys(8, 8, 8, 6, 5);
        assertEquals(0, c.heldItem);
        Phone.keys(2, 4, 5);
        assertEquals(-1, c.heldItem);
        assertEquals(1, Phone.screen.mapBuffer[2][1]);
        Phone.keys(10, 11);
    }
}

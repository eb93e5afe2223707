/*
 * Plays levels 0 and 2 on the headless phone set up by Phone and checks the controller's held
 * item, cursor, screen id and score table. Input comes as action numbers, pointer events and taps.
 * Each test starts with enterLevel and ends by pressing the two soft keys, 10 and 11.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleTest extends Phone {
    @Test
    public void deliversByKeysUpToTheNextLevelAndTheScoreTable() {
        GameController c = controller;
        enterLevel(0);
        // Per Phone's key table, 6 is a raw right code, 8 the down arrow and 5 select; await polls
        // because the score may change after key() has returned.
        keys(6, 8, 5, 6, 6, 5);
        await(() -> c.scoreTable.points[0] == 1);
        keys(8, 8, 5);
        // heldItem is -1 when the hand is empty, as the refusal test shows, so here item 1 is held
        // at column 2.
        assertEquals(1, c.heldItem);
        assertEquals(2, c.cursorX);
        keys(6, 6, 6, 5);
        // Screen 71 is the briefing that chooseLevel waits for, so finishing level 0 leads
        // straight to level 1's briefing with points[0] at 3.
        await(() -> c.screenId == 71 && c.currentLevel == 1);
        assertEquals(3, c.scoreTable.points[0]);

        key(11);
        enterLevel(2);
        keys(6, 8, 5, 6, 5);
        keys(8, 8, 5, 6, 6, 5);
        keys(8, 8, 4, 4, 5, 6, 5);
        keys(8, 8, 5, 6, 5);
        keys(8, 8, 8, 5, 6, 6, 5);
        await(() -> c.screenId == 9);
        assertEquals(12, c.scoreTable.points[2]);
        // The total of 15 equals the 3 from slot 0 plus the 12 from slot 2.
        assertEquals(15, c.scoreTable.total());
        // Play again
        key(5);
        // mapBuffer[1][1] is the cell that dragsAnItemByTouch empties, so its value 1 shows the
        // map was refilled.
        await(() -> screen.gameMode == 1 && screen.mapBuffer[1][1] == 1);
        keys(10, 11);
    }

    @Test
    public void dragsAnItemByTouch() {
        GameController c = controller;
        enterLevel(0);
        int before = c.scoreTable.total();
        // A press, two drags 30 px apart and a release carry the item off mapBuffer[1][1], leaving
        // heldItem 0 and that cell 0.
        screen.pointerPressed(45, 30);
        screen.pointerDragged(75, 30);
        screen.pointerDragged(105, 30);
        screen.pointerReleased(105, 30);
        assertEquals(0, c.heldItem);
        assertEquals(0, screen.mapBuffer[1][1]);
        // Tapping the cell where the drag ended adds exactly one point.
        tap(105, 30);
        await(() -> c.scoreTable.total() == before + 1);
        // the bottom bar's right arrow
        tap(180, 312);
        assertEquals(4, c.cursorX);
        keys(10, 11);
    }

    @Test
    public void refusesADropOnAWallOrAnotherItem() {
        GameController c = controller;
        enterLevel(0);
        // Selecting a wall or an occupied cell leaves heldItem at 0; only the drop after 2, 4, 5
        // empties the hand and writes 1 into mapBuffer[2][1].
        keys(6, 8, 5, 2, 5);
        assertEquals(0, c.heldItem);
        keys(8, 8, 8, 6, 5);
        assertEquals(0, c.heldItem);
        keys(2, 4, 5);
        assertEquals(-1, c.heldItem);
        assertEquals(1, screen.mapBuffer[2][1]);
        keys(10, 11);
    }
}

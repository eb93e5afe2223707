/*
 * Tests the gem event, game mode 2, which opens from the gem tile of level 1. Before each test,
 * openEvent opens the event and puts an empty 8 by 8 grid into controller.gems, so each test
 * places only the gems it needs. Afterwards, leave closes the event with key 11 if it is still
 * open. Cells are picked by tap or by select at the grid cursor.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EventTest extends Phone {
    private final GameController c = controller;

    /** Opens the gem event on the gem tile of level 1 and empties its grid. */
    @Before
    public void openEvent() {
        enterLevel(1);
        // Six steps right and one down reach tileMap[1][6], which LevelTest reads as 4 before the
        // event and which reads 0 once it opens.
        keys(6, 6, 6, 6, 6, 6, 8, 5);
        await(() -> screen.gameMode == 2);
        assertEquals(0, screen.tileMap[1][6]);
        controller.gems = new byte[8][8];
    }

    @After
    public void leave() {
        if (screen.gameMode == 2) {
            key(11);
        }
        keys(10, 11);
    }

    @Test
    public void aChosenGroupIsRemovedAndTheGemsAboveFall() {
        c.gems[4][0] = c.gems[5][0] = 2;
        c.gems[6][0] = c.gems[7][0] = 1;
        int before = c.scoreTable.total();
        // The tap hits the pair of 1s in rows 6 and 7 of column 0: they vanish and the 2s fall two
        // rows, for 2 points and comboCount 1.
        tap(15, 255);
        await(() -> c.gems[7][0] == 2 && screen.pendingCommand == -1);
        assertEquals(2, c.gems[6][0]);
        assertEquals(0, c.gems[5][0]);
        assertEquals(0, c.gems[4][0]);
        assertEquals(1, screen.comboCount);
        assertEquals(before + 2, c.scoreTable.total());
        assertEquals(2, screen.gameMode);
    }

    @Test
    public void aLoneGemDoesNothing() {
        // A lone gem has no same-coloured neighbour, so select leaves it in place; the pair of 3s
        // in row 7 means a group still remains.
        c.gems[c.gridRow][c.gridCol] = 1;
        c.gems[7][7] = c.gems[7][6] = 3;
        key(5);
        // No change is expected, so a fixed sleep replaces await before checking that nothing
        // moved.
        GameScreen.sleep(300);
        assertEquals(1, c.gems[c.gridRow][c.gridCol]);
        assertEquals(0, screen.comboCount);
    }

    @Test
    public void theEventEndsWhenNoGroupIsLeft() {
        c.gems[7][0] = c.gems[7][1] = 1;
        c.gems[7][3] = 2;
        // Clearing the 1s leaves only the single 2 at [7][3]; with no group left, gameMode drops
        // to 1.
        tap(45, 255);
        await(() -> screen.gameMode == 1);
        assertEquals(0, c.gems[7][1]);
        assertEquals(2, c.gems[7][3]);
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class EventTest {
    private final GameController c = Phone.controller;

    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    /** Opens the gem event on the gem tile of level 1 and empties its grid. */
    @Before
    public void openEvent() {
        Phone.enterLevel(1);
        Phone.keys(6, 6, 6, 6, 6, 6, 8, 5);
        Phone.await(() -> Phone.screen.gameMode == 2);
        assertEquals(0, Phone.screen.tileMap[1][6]);
        Phone.controller.gems = new byte[8][8];
    }

    @After
    public void leave() {
        if (Phone.screen.gameMode == 2) {
            Phone.key(11);
        }
        Phone.keys(10, 11);
    }

    @Test
    public void aChosenGroupIsRemovedAndTheGemsAboveFall() {
        c.gems[4][0] = c.gems[5][0] = 2;
        c.gems[6][0] = c.gems[7][0] = 1;
        int before = c.scoreTable.total();
        Phone.tap(15, 255);
        Phone.await(() -> c.gems[7][0] == 2 && Phone.screen.pendingCommand == -1);
        assertEquals(2, c.gems[6][0]);
        assertEquals(0, c.gems[5][0]);
        assertEquals(0, c.gems[4][0]);
        assertEquals(1, Phone.screen.comboCount);
        assertEquals(before + 2, c.scoreTable.total());
        assertEquals(2, Phone.screen.gameMode);
    }

    @Test
    public void aLoneGemDoesNothing() {
        c.gems[c.gridRow][c.gridCol] = 1;
        c.gems[7][7] = c.gems[7][6] = 3;
        Phone.key(5);
        GameScreen.sleep(300);
        assertEquals(1, c.gems[c.gridRow][c.gridCol]);
        assertEquals(0, Phone.screen.comboCount);
    }

    @Test
    public void theEventEndsWhenNoGroupIsLeft() {
        c.gems[7][0] = c.gems[7][1] = 1;
        c.gems[7][3] = 2;
        Phone.tap(45, 255);
        Phone.await(() -> Phone.screen.gameMode == 1);
        assertEquals(0, c.gems[7][1]);
        assertEquals(2, c.gems[7][3]);
    }
}

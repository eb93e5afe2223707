/*
 * Drives the main menu and level list by keys and by touch, checking the selection index and
 * screen id: 74 main menu, 8 level list, 71 briefing, 73 pause menu and 68 the Continue screen
 * with no level loaded.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest extends Phone {
    @Test
    public void choosesByKeys() {
        GameController c = controller;
        key(8);
        assertEquals(1, c.selection);
        // Up from entry 1 goes to 0 and then wraps to 3, the last entry; down from 3 wraps back to
        // 0.
        key(2);
        key(2);
        assertEquals(3, c.selection);
        key(8);
        assertEquals(0, c.selection);
        key(5);
        assertEquals(8, c.screenId);
        // Three downs on the three-level list wrap back to 0; 11 backs out to 74, and 10 there
        // reopens screen 8.
        for (int i = 0; i < 3; i++) {
            key(8);
        }
        assertEquals(0, c.selection);
        key(11);
        assertEquals(74, c.screenId);
        key(10);
        assertEquals(8, c.screenId);
        key(11);
    }

    @Test
    public void choosesByTouch() {
        GameController c = controller;
        // At x 120 the y position picks a row, such as 126 for the first menu entry and 150 for
        // the third level; y 312 is the bottom bar with its soft-key areas.
        tap(120, 126);
        assertEquals(8, c.screenId);
        tap(120, 150);
        await(() -> c.screenId == 71);
        assertEquals(2, c.currentLevel);
        tap(220, 312);
        assertEquals(74, c.screenId);
        // Continue opens the loaded level; its pause menu's Quit drops it
        tap(120, 138);
        await(() -> screen.gameMode == 1);
        tap(20, 312);
        await(() -> c.screenId == 73);
        tap(120, 132);
        await(() -> c.screenId == 74);
        tap(120, 138);
        await(() -> c.screenId == 68);
        // With no level loaded, tapping on screen 68 does nothing, so a sleep stands in for await.
        tap(120, 126);
        GameScreen.sleep(300);
        assertEquals(68, c.screenId);
        tap(220, 312);
        assertEquals(74, c.screenId);
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    @Test
    public void choosesByKeys() {
        GameController c = Phone.controller;
        Phone.key(8);
        assertEquals(1, c.selection);
        Phone.key(2);
        Phone.key(2);
        assertEquals(3, c.selection);
        Phone.key(8);
        assertEquals(0, c.selection);
        Phone.key(5);
        assertEquals(8, c.screenId);
        for (int i = 0; i < 3; i++) {
            Phone.key(8);
        }
        assertEquals(0, c.selection);
        Phone.key(11);
        assertEquals(74, c.screenId);
        Phone.key(10);
        assertEquals(8, c.screenId);
        Phone.key(11);
    }

    @Test
    public void choosesByTouch() {
        GameController c = Phone.controller;
        Phone.tap(120, 126);
        assertEquals(8, c.screenId);
        Phone.tap(120, 150);
        Phone.await(() -> c.screenId == 71);
        assertEquals(2, c.currentLevel);
        Phone.tap(220, 312);
        assertEquals(74, c.screenId);
        // Continue opens the loaded level; its pause menu's Quit drops it
        Phone.tap(120, 138);
        Phone.await(() -> Phone.screen.gameMode == 1);
        Phone.tap(20, 312);
        Phone.await(() -> c.screenId == 73);
        Phone.tap(120, 132);
        Phone.await(() -> c.screenId == 74);
        Phone.tap(120, 138);
        Phone.await(() -> c.screenId == 68);
        Phone.tap(120, 126);
        GameScreen.sleep(300);
        assertEquals(68, c.screenId);
        Phone.tap(220, 312);
        assertEquals(74, c.screenId);
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {
    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    @Test
    public void choosesLoadsBriefsAndEnters() {
        GameController c = Phone.controller;
        Phone.chooseLevel(1);
        assertEquals(1, c.currentLevel);
        assertArrayEquals(new String[] {"Stone", "Cart", "Ladder"}, c.entries);
        assertEquals(20, c.mapView.mapRows);
        assertEquals(12, c.mapView.mapColumns);
        // the gem tile of m1 is the tile type that only n adds to tile set 1
        assertEquals(5, c.tileSet.counts[1][218]);
        assertEquals(4, Phone.screen.tileMap[1][6]);
        assertEquals(TileSet.GEM, c.tileSet.tileAttrs[1][4]);
        Phone.key(8);
        Phone.key(5);
        Phone.await(() -> Phone.screen.gameMode == 1 && c.screenId == -1);
        assertEquals(1, c.activeItem);
        Phone.key(5);
        assertEquals(-1, c.activeItem);
        Phone.key(10);
        Phone.key(11);
    }

    @Test
    public void continueOpensTheLoadedLevel() {
        GameController c = Phone.controller;
        Phone.chooseLevel(2);
        Phone.key(11);
        Phone.key(8);
        Phone.key(5);
        Phone.await(() -> Phone.screen.gameMode == 1);
        assertEquals(2, Phone.screen.selectedSlot);
        assertEquals(-1, c.screenId);
        assertEquals(4, Phone.screen.mapBuffer[7][2]);
        Phone.key(10);
        Phone.key(11);
    }

    @Test
    public void missingMapReturnsToTheMenuAndLeavesNothingToContinue() {
        GameController c = Phone.controller;
        c.currentLevel = 9;
        Phone.screen.pendingCommand = 7;
        Phone.await(() -> !c.levelState.ready && Phone.screen.pendingCommand == -1);
        assertEquals(74, c.screenId);
        assertEquals(0, c.levelState.timer);
        Phone.key(8);
        Phone.key(5);
        Phone.await(() -> c.screenId == 68);
        Phone.key(11);
    }
}

/*
 * Follows a level from choice to play. chooseLevel opens the briefing, where the controller holds
 * the level's entries, map size and tile set, and select enters the map. The other tests check
 * that Continue reopens a loaded level. They also check that a level without a map returns to the
 * menu with nothing to continue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelTest extends Phone {
    @Test
    public void choosesLoadsBriefsAndEnters() {
        GameController c = controller;
        chooseLevel(1);
        assertEquals(1, c.currentLevel);
        assertArrayEquals(new String[] {"Stone", "Cart", "Ladder"}, c.entries);
        assertEquals(20, c.mapView.mapRows);
        assertEquals(12, c.mapView.mapColumns);
        // the gem tile of m1 is the tile type that only n adds to tile set 1
        assertEquals(5, c.tileSet.counts[1][218]);
        // Cell [1][6] of tileMap holds tile 4, and tile set 1 marks tile 4 as GEM.
        assertEquals(4, screen.tileMap[1][6]);
        assertEquals(TileSet.GEM, c.tileSet.tileAttrs[1][4]);
        // Down then select in the briefing enters the map with item 1 active; one more select sets
        // activeItem back to -1.
        key(8);
        key(5);
        await(() -> screen.gameMode == 1 && c.screenId == -1);
        assertEquals(1, c.activeItem);
        key(5);
        assertEquals(-1, c.activeItem);
        key(10);
        key(11);
    }

    @Test
    public void continueOpensTheLoadedLevel() {
        GameController c = controller;
        chooseLevel(2);
        // Back on the menu, the second entry, Continue, opens level 2 again without choosing it:
        // selectedSlot is 2 and mapBuffer[7][2] is 4.
        key(11);
        key(8);
        key(5);
        await(() -> screen.gameMode == 1);
        assertEquals(2, screen.selectedSlot);
        assertEquals(-1, c.screenId);
        assertEquals(4, screen.mapBuffer[7][2]);
        key(10);
        key(11);
    }

    @Test
    public void missingMapReturnsToTheMenuAndLeavesNothingToContinue() {
        GameController c = controller;
        // Setting level 9 with pending command 7 asks for a level that has no map. The game then
        // clears ready, resets the timer to 0 and returns to screen 74. Continue afterwards shows
        // screen 68 instead of a level.
        c.currentLevel = 9;
        screen.pendingCommand = 7;
        await(() -> !c.levelState.ready && screen.pendingCommand == -1);
        assertEquals(74, c.screenId);
        assertEquals(0, c.levelState.timer);
        key(8);
        key(5);
        await(() -> c.screenId == 68);
        key(11);
    }
}

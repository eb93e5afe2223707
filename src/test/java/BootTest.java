/*
 * Checks the state right after boot: screen 74 with its title, three level labels and four menu
 * entries, with sound off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest extends Phone {
    @Test
    public void startsIntoTheMainMenu() {
        assertEquals(74, controller.screenId);
        assertEquals("Depot Run", screen.message);
        assertArrayEquals(new String[] {"Harbour", "Quarry", "Summit"}, screen.labels);
        assertArrayEquals(new String[] {"New game", "Continue", "Sound: off", "Exit"}, controller.entries);
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
    @Test
    public void startsIntoTheMainMenu() {
        Phone.boot();
        assertEquals(74, Phone.controller.screenId);
        assertEquals("Depot Run", Phone.screen.message);
        assertArrayEquals(new String[] {"Harbour", "Quarry", "Summit"}, Phone.screen.labels);
        assertArrayEquals(new String[] {"New game", "Continue", "Sound: off", "Exit"}, Phone.controller.entries);
    }
}

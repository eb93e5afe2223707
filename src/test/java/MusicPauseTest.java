import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class MusicPauseTest {
    private final GameController c = Phone.controller;

    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    private static MusicPlayer player() {
        try {
            Field field = GameScreen.class.getDeclaredField("musicPlayer");
            field.setAccessible(true);
            return (MusicPlayer) field.get(Phone.screen);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    @Test
    public void soundTurnsOnAndOff() {
        Phone.keys(8, 8, 5);
        Phone.await(() -> player() != null && player().getState() == 400);
        // volume menuSelect x 20 = 60; the emulator's MIDI VolumeControl keeps no level to read back
        assertEquals(3, Phone.screen.menuSelect);
        assertNotNull(player().volumeControl);
        assertEquals("Sound: on", c.entries[2]);
        Phone.key(5);
        assertNull(player());
        assertEquals("Sound: off", c.entries[2]);
        Phone.key(11);
    }

    @Test
    public void hidingPausesAndResumeGoesOn() {
        Phone.enterLevel(0);
        Phone.key(6);
        assertEquals(2, GameScreen.musicTrack);
        Phone.screen.hideNotify();
        Phone.await(() -> c.screenId == 73);
        Phone.screen.showNotify();
        Phone.key(5);
        Phone.await(() -> Phone.screen.gameMode == 1 && c.screenId == -1);
        assertEquals(1, c.cursorX);
        Phone.keys(10, 11);
    }

    @Test
    public void quitDropsTheLevel() {
        Phone.enterLevel(0);
        Phone.keys(10, 8, 5);
        Phone.await(() -> c.screenId == 74);
        assertFalse(c.levelState.ready);
    }
}

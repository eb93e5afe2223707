/*
 * Checks sound and pausing, reading the screen's private musicPlayer by reflection. Choosing the
 * third menu entry starts a player and relabels the entry, and choosing it again drops the player.
 * Hiding the screen opens pause screen 73, and select there resumes play with the cursor kept.
 * Quit from the pause menu clears levelState.ready.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicPauseTest extends Phone {
    private final GameController c = controller;

    /**
     * Reflection errors are rethrown as AssertionError so callers need no throws clause and the
     * test simply fails.
     */
    private static MusicPlayer player() {
        try {
            Field field = GameScreen.class.getDeclaredField("musicPlayer");
            field.setAccessible(true);
            return (MusicPlayer) field.get(screen);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    @Test
    public void soundTurnsOnAndOff() {
        keys(8, 8, 5);
        // The player reaches STARTED after key() returns, so its state is polled.
        await(() -> player() != null && player().getState() == Player.STARTED);
        // volume soundLevel x 20 = 60; the emulator's MIDI VolumeControl keeps no level to read back
        assertEquals(3, screen.soundLevel);
        assertNotNull(player().volumeControl);
        assertEquals("Sound: on", c.entries[2]);
        key(5);
        assertNull(player());
        assertEquals("Sound: off", c.entries[2]);
        key(11);
    }

    @Test
    public void hidingPausesAndResumeGoesOn() {
        enterLevel(0);
        // One step right puts cursorX at 1, so the check after resuming shows the position
        // survived the pause.
        key(6);
        assertEquals(2, GameScreen.musicTrack);
        // hideNotify and showNotify are called directly, as the platform calls them when the
        // screen loses and regains the display.
        screen.hideNotify();
        await(() -> c.screenId == 73);
        screen.showNotify();
        key(5);
        await(() -> screen.gameMode == 1 && c.screenId == -1);
        assertEquals(1, c.cursorX);
        keys(10, 11);
    }

    @Test
    public void quitDropsTheLevel() {
        enterLevel(0);
        // 10 opens the pause menu, and 8 then 5 choose its second entry, which leads back to
        // screen 74.
        keys(10, 8, 5);
        await(() -> c.screenId == 74);
        assertFalse(c.levelState.ready);
    }
}

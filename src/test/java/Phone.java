import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs GameMidlet in MicroEmulator's headless phone, once a test class, and presses its keys and screen. */
public abstract class Phone {
    /**
     * Static fields because boot runs once per test class. All tests in a class share one emulator
     * and game state.
     */
    static GameScreen screen;
    static GameController controller;

    @BeforeClass
    public static void boot() {
        Headless.main(new String[] {"--appclassloader", "system", "--device", "org/microemu/device/large/device.xml", "GameMidlet"});
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet && current() instanceof GameScreen);
        screen = (GameScreen) current();
        // Tests assume they start at screen 74, the main menu.
        await(() -> screen.controller != null && screen.controller.screenId == 74);
        controller = screen.controller;
    }

    private static Displayable current() {
        GameMidlet midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        // display stays null until the MIDlet sets it up. current() then gives null and await
        // keeps polling.
        return midlet.display == null ? null : midlet.display.getCurrent();
    }

    static void await(BooleanSupplier condition) {
        // Polls every 10 ms and fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            GameScreen.sleep(10);
        }
    }

    // the phone's key codes for actions 0 to 11: arrows up and down, select, soft keys, and the
    // raw codes that keyToAction takes for left and right (the emulator's left and right arrows
    // are soft keys there)
    private static final int[] CODES = {32, 0, -1, 0, 1074, -5, 1086, 0, -2, 0, -6, -7};

    /** Presses and releases the key of a game action, then waits until the game has taken it. */
    static void key(int action) {
        // The index is the action number. Actions 1, 3, 7 and 9 send code 0.
        int code = CODES[action];
        screen.keyPressed(code);
        screen.keyReleased(code);
        // keyAction returns to -1 once the game has taken the action. Without this wait, a
        // following key could overwrite it.
        await(() -> screen.keyAction == -1);
    }

    static void keys(int... actions) {
        for (int i = 0; i < actions.length; i++) {
            key(actions[i]);
        }
    }

    /** Chooses a level on screen 8 and waits for its briefing. */
    static void chooseLevel(int level) {
        key(5);
        // The level index is the number of downs from the first entry of screen 8.
        for (int i = 0; i < level; i++) {
            key(8);
        }
        key(5);
        await(() -> controller.screenId == 71);
    }

    /** Chooses a level, enters its map and closes the item panel. */
    static void enterLevel(int level) {
        chooseLevel(level);
        key(5);
        await(() -> screen.gameMode == 1);
        key(5);
    }

    static void tap(int x, int y) {
        screen.pointerPressed(x, y);
        screen.pointerReleased(x, y);
        await(() -> screen.keyAction == -1);
    }
}

/**
 * Loads the map of controller.currentLevel in its own thread: GameScreen sets state 2, and state
 * returns to -1 when the load is over. A map that is missing or empty sets timer to -1.
 */
final class LevelState implements Runnable {
    private final GameScreen screen;
    volatile boolean running = true;
    volatile int state = -1;
    int timer;
    boolean ready;
    byte[] data;

    LevelState(GameScreen screen) {
        this.screen = screen;
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            if (state == 2) {
                GameController controller = screen.controller;
                // Zeroed first so data[0] stays 0 unless the read stores text.
                for (int i = 0; i < data.length; i++) {
                    data[i] = 0;
                }
                try {
                    screen.readTextResource("/m" + controller.currentLevel);
                } catch (Exception ex) {
                    // readTextResource throws when the resource is missing
                }
                if (data[0] == 0) {
                    timer = -1;
                } else {
                    ready = true;
                    controller.slot = controller.currentLevel;
                }
                // Written last: state is volatile, so a thread that reads -1 also sees the ready,
                // slot and timer values set above.
                state = -1;
            }
            // Polls for state 2 every 10 ms until running is cleared.
            GameScreen.sleep(10);
        }
    }

    void reset() {
        state = -1;
        ready = false;
    }
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    Display display;
    private GameScreen screen;

    protected void startApp() {
        // startApp also runs on every resume, so the screen and its thread are created only the
        // first time.
        if (screen == null) {
            display = Display.getDisplay(this);
            screen = new GameScreen(this);
            // run() makes the canvas current itself once the first splash is drawn.
            new Thread(screen).start();
        } else {
            screen.resumeGame();
        }
    }

    protected void pauseApp() {
        screen.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        screen.stopMusic();
    }
}

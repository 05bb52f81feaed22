import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start, the MIDlet that the host runs. It creates the one GameScreen and makes it
 * current; GameScreen vibrates through display and leaves through exitGame().
 */
public final class DownthehillMidlet extends MIDlet {
    Display display;
    private GameScreen gameScreen;

    protected void startApp() {
        // The host calls startApp again after a pause, so the screen is created only once.
        if (gameScreen == null) {
            display = Display.getDisplay(this);
            gameScreen = new GameScreen(this);
        }
        display.setCurrent(gameScreen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}

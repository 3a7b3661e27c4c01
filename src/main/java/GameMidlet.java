/*
 * Acts as the MIDlet entry point, publishing itself, one GameScreen and its Display through static
 * fields shared by other code. The platform then drives its callbacks: start refreshes the screen,
 * pause clears input and sound, destroy stops sound and releases the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    /** Fixed build identifier. */
    public final long buildId = -5493557086030939450L;

    public static GameMidlet instance;

    public static GameScreen engine;

    public static Display display;

    public static volatile boolean paused = true;

    public GameMidlet() {
        GameMidlet.instance = this;
        GameMidlet.engine = new GameScreen();
        GameMidlet.display = Display.getDisplay(this);
    }

    public void startApp() {
        if (GameMidlet.engine != null) {
            GameMidlet.engine.refresh();
        }
    }

    public void pauseApp() {
        GameMidlet.paused = true;
        // Clearing every button mask means no key stays registered as held after resuming.
        GameMidlet.engine.buttonsPressed = 0;
        GameMidlet.engine.buttonsJustDown = 0;
        GameMidlet.engine.buttonsJustUp = 0;
        GameMidlet.engine.keyBits = 0;
        GameMidlet.engine.stopSound();
        GameScreen.confirmLeave = false;
        GameScreen.confirmNewGame = false;
        this.notifyPaused();
    }

    public void destroyApp(final boolean unconditional) {
        engine.stopSound();
        // Clearing the current displayable precedes notifyDestroyed.
        if (Display.getDisplay(this) != null) {
            Display.getDisplay(this).setCurrent(null);
        }
        this.notifyDestroyed();
    }
}

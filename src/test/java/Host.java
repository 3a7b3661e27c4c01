import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host inside the test JVM and drives it with
 * the canvas's own key callbacks.
 */
public class Host {
    static {
        // Record stores go to files under a fresh home, so every test class starts unsaved.
        try {
            System.setProperty("user.home", Files.createTempDirectory("game-home").toString());
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Starts the game as the README's run does, with the MIDlet attributes of the JAD. */
    public static GameScreen start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad",
                System.getProperty("game.jad"), "GameMidlet"});
        waitFor("the game screen", () -> GameMidlet.engine != null && GameMidlet.engine.screenGraphics != null);
        return GameMidlet.engine;
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, condition, 20000);
    }

    public static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key, each edge held long enough for a frame to see it. */
    public static void press(int keyCode) throws Exception {
        GameMidlet.engine.keyPressed(keyCode);
        frames(2);
        GameMidlet.engine.keyReleased(keyCode);
        frames(2);
    }

    /** Waits until the canvas has painted this many more frames. */
    public static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            int tick = GameScreen.tick;
            waitFor("a frame", () -> GameScreen.tick != tick || !gameLoopRunning());
        }
    }

    /** True while the game's own loop (GameScreen.run) is running. */
    public static boolean gameLoopRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("GameScreen") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Moves the menu cursor to the item with this label and selects it. */
    public static void choose(String label) throws Exception {
        GameScreen game = GameMidlet.engine;
        for (int i = 0; i < game.menuItemCount && !label.equals(game.menuLabels[game.menuSelection]); i++) {
            press(-2);
        }
        if (!label.equals(game.menuLabels[game.menuSelection])) {
            throw new AssertionError("no menu item " + label);
        }
        press(-5);
    }

    /** From the start to the main menu: splash, the sound prompt answered, the title. */
    public static GameScreen toMainMenu(boolean sound) throws Exception {
        GameScreen game = start();
        waitFor("the sound prompt", () -> game.gameState == 8);
        if (!sound) {
            press(-2);
        }
        press(-6);
        waitFor("the title screen", () -> game.gameState == 2 && game.menuPhase == 2);
        press(-5);
        waitFor("the main menu", () -> game.gameState == 3 && game.menuPhase == 3 && game.menuId == 0);
        return game;
    }
}

import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host inside the test JVM and drives it with
 * the canvas's own key callbacks.
 */
public class Host {
    static {
        // Record stores go to files under a fresh home, so every test class starts unsaved; a
        // restarted program (restart) is handed the same home.
        try {
            // A restarted JVM already gets game.home from its parent, so it reuses the same stores
            // instead of making a new directory.
            if (System.getProperty("game.home") == null) {
                System.setProperty("game.home", Files.createTempDirectory("game-home").toString());
            }
            // With "--rms file" the stores are kept under user.home, so it follows game.home.
            System.setProperty("user.home", System.getProperty("game.home"));
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Starts the program again in a new JVM on the same record stores and returns what main
     * reports of it.
     */
    public static String restart(String what) throws Exception {
        // The child gets the same classpath, JAD and store home. Headless AWT lets it run without
        // a display.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                "-Dgame.home=" + System.getProperty("game.home"), "-Dgame.jad=" + System.getProperty("game.jad"),
                "Host", what).redirectErrorStream(true).start();
        String result = null;
        // All output is read to its end so the child never blocks on a full pipe. The last RESULT
        // line wins.
        try (java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream()))) {
            for (String line = out.readLine(); line != null; line = out.readLine()) {
                if (line.startsWith("RESULT ")) {
                    result = line.substring(7);
                }
            }
        }
        // Waits for the child only after its output has closed.
        process.waitFor();
        // Null when the child printed no RESULT line, for example when it failed.
        return result;
    }

    /** The restarted program: reports the volume read at the start, or what Continue restores. */
    public static void main(String[] args) throws Exception {
        // Any argument other than "volume" is taken as Continue.
        if (args[0].equals("volume")) {
            GameScreen game = start();
            waitFor("the splash", () -> game.gameState == 1);
            System.out.println("RESULT " + GameScreen.volume);
        } else {
            GameScreen game = toMainMenu(false);
            choose("Continue");
            waitFor("the saved game", () -> GameScreen.screenState == 1 && GameScreen.player != null
                    && (GameScreen.player.flags & 8) == 0, 30000);
            System.out.println("RESULT level " + GameScreen.currentLevel + " checkpoint "
                    + GameScreen.checkpointIndex + " lives " + GameScreen.livesLeft);
        }
        // System.exit ends the JVM even while emulator threads are still running.
        System.exit(0);
    }

    /** Starts the game as the README's run does, with the MIDlet attributes of the JAD. */
    public static GameScreen start() throws Exception {
        // The system class loader makes the test read the same GameScreen statics the game writes.
        // "--rms file" keeps records on disk, which a restart can then see.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad",
                System.getProperty("game.jad"), "GameMidlet"});
        // The engine and its screen graphics must both exist before the key callbacks are used.
        waitFor("the game screen", () -> GameMidlet.engine != null && GameMidlet.engine.screenGraphics != null);
        return GameMidlet.engine;
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, condition, 20000);
    }

    public static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 10 ms. An exception thrown by the condition ends the wait and propagates.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key, each edge held long enough for a frame to see it. */
    public static void press(int keyCode) throws Exception {
        hold(keyCode, 2);
    }

    /** Waits until the canvas has painted this many more frames. */
    public static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // A change in tick, rather than tick + 1, counts one frame even when several ticks
            // pass between polls.
            int tick = GameScreen.tick;
            // Stops waiting once the game loop has ended, so the last frames after exit do not
            // time out.
            waitFor("a frame", () -> GameScreen.tick != tick || !gameLoopRunning());
        }
    }

    /** True while the game's own loop (GameScreen.run) is running. */
    public static boolean gameLoopRunning() {
        // Looks for GameScreen.run on any thread's stack. The cost grows with the number of
        // threads.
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
        // At most menuItemCount presses of down, which wraps, so a missing label fails instead of
        // looping forever.
        for (int i = 0; i < game.menuItemCount && !label.equals(game.menuLabels[game.menuSelection]); i++) {
            press(-2);
        }
        if (!label.equals(game.menuLabels[game.menuSelection])) {
            throw new AssertionError("no menu item " + label);
        }
        press(-5);
    }

    /** From the main menu, a new game on the map screen (no save yet, so no confirm question). */
    public static GameScreen newGame() throws Exception {
        GameScreen game = toMainMenu(true);
        choose("New game");
        waitFor("the map screen", () -> GameScreen.currentLevel == 0 && GameScreen.screenState == 1
                && GameScreen.player != null && (GameScreen.player.flags & 8) == 0);
        return game;
    }

    /** Holds left or right until the player's x (in pixels) has passed the given one. */
    public static void walkTo(int x) throws Exception {
        GameScreen game = GameMidlet.engine;
        // The direction is fixed from the start position, so the walk stops at the first crossing
        // of x.
        int key = (GameScreen.player.posX >> 8) < x ? -4 : -3;
        game.keyPressed(key);
        waitFor("the player at x " + x, () -> key == -4 ? (GameScreen.player.posX >> 8) >= x
                : (GameScreen.player.posX >> 8) <= x);
        game.keyReleased(key);
        // Three frames let the release take effect before the next step.
        frames(3);
    }

    /** Holds a key for this many frames, then lets it go. */
    public static void hold(int keyCode, int count) throws Exception {
        GameMidlet.engine.keyPressed(keyCode);
        frames(count);
        GameMidlet.engine.keyReleased(keyCode);
        // Two frames after the release make sure the release edge is seen before the next key.
        frames(2);
    }

    public static int x() {
        return (int) (GameScreen.player.posX >> 8);
    }

    public static int y() {
        return (int) (GameScreen.player.posY >> 8);
    }

    public static int state() {
        return GameScreen.player.stateMachine.lastIndex;
    }

    /** A new game, straight into level 1. */
    public static GameScreen playLevel() throws Exception {
        GameScreen game = newGame();
        enterLevel(1);
        return game;
    }

    /** Puts the player (and the camera) at this x, as a shortcut across the level. */
    public static void teleport(int x) throws Exception {
        GameScreen game = GameMidlet.engine;
        // Positions have 8 fraction bits: x 370 becomes 370 << 8 = 94720.
        GameScreen.player.posX = (long) x << 8;
        // The camera sits 88 px left of the player, clamped to [0, mapWidth * 16 - 177]. A width
        // of 144 gives a maximum of 2304 - 177 = 2127.
        game.cameraX = Math.max(0, Math.min(x - 88, (game.mapWidth << 4) - 177));
        // The camera has jumped, so the cached tiles no longer match it.
        game.resetTileCache();
        frames(3);
    }

    public static SoundBank find(int type) {
        return find(type, 0);
    }

    /** The actor of this type whose x is at least minX. */
    public static SoundBank find(int type, int minX) {
        // Returns the first match in actor order, or null. Callers do not check for null.
        for (SoundBank actor : GameMidlet.engine.actors) {
            if (actor.type == type && (actor.posX >> 8) >= minX) {
                return actor;
            }
        }
        return null;
    }

    /** In a level: walks onto a pick-up from just beside it. */
    public static void walkOnto(SoundBank item) throws Exception {
        // Starts 24 px to the left, so walking right reaches the pick-up.
        teleport((int) (item.posX >> 8) - 24);
        waitFor("the floor", () -> state() == 0);
        GameMidlet.engine.keyPressed(-4);
        waitFor("the pick-up", () -> (item.flags & 8) != 0);
        GameMidlet.engine.keyReleased(-4);
        frames(2);
    }

    /** Waits for the map screen after a level ends. */
    public static void waitForMap() throws Exception {
        waitFor("the map screen", () -> GameScreen.currentLevel == 0 && GameScreen.screenState == 1
                && GameMidlet.engine.gameState == 3 && (GameScreen.player.flags & 8) == 0, 30000);
    }

    /** From this far to the left of the target, throws a fist right with a short charge. */
    public static void throwAt(SoundBank target, int distance) throws Exception {
        teleport((int) (target.posX >> 8) - distance);
        // Both fists must be home so the throw has one to use.
        waitFor("the floor and both fists", () -> state() == 0
                && (GameScreen.spawnQueue[0].flags & 8) != 0 && (GameScreen.spawnQueue[1].flags & 8) != 0);
        // A one-frame tap of right turns the player to face the target.
        hold(-4, 1);
        // Holding fire for 6 frames gives a short charge that still reaches these distances.
        hold(-5, 6);
    }

    /** From the menu showing Exit: chooses it and answers yes, then waits for the MIDlet to end. */
    public static void exitWithYes() throws Exception {
        choose("Exit");
        // Up moves the answer from No to Yes.
        press(-1);
        press(-5);
        waitFor("the MIDlet to end", () -> !gameLoopRunning());
    }

    /** In a level: beats the shooter past the exit that the exit waits for. */
    public static void beatRequiredShooter() throws Exception {
        // A minX of 2050 selects the shooter past the exit, not the earlier one.
        SoundBank shooter = find(22, 2050);
        throwAt(shooter, 70);
        waitFor("the required shooter beaten", () -> (shooter.flags & 8) != 0);
    }

    /** In a level: from beside the exit, walks into it and waits for the map screen again. */
    public static void finishLevel() throws Exception {
        beatRequiredShooter();
        int exit = (int) (find(7).posX >> 8);
        teleport(exit - 30);
        GameMidlet.engine.keyPressed(-4);
        // Any of these three ends the wait: a new game state, a screen change or the victory state
        // 36.
        waitFor("the victory", () -> GameMidlet.engine.gameState != 3 || GameScreen.screenState != 1
                || GameScreen.player.stateMachine.lastIndex == 36);
        GameMidlet.engine.keyReleased(-4);
    }

    /** On the map screen: walks onto the post of this level and enters it with fire. */
    public static void enterLevel(int level) throws Exception {
        SoundBank post = null;
        for (SoundBank actor : GameMidlet.engine.actors) {
            // Posts are type 6 and counters[0] holds their level. State 3 is a sign, so it is
            // skipped. The last match wins.
            if (actor.type == 6 && actor.stateMachine.lastIndex != 3 && actor.counters[0] == level) {
                post = actor;
            }
        }
        // If no post matched, post is null here and this line throws.
        teleport((int) (post.posX >> 8) - 30);
        walkTo((int) (post.posX >> 8));
        SoundBank target = post;
        // State 2 is an open post, and riding shows the player stands on it.
        waitFor("the open post", () -> GameScreen.player.riding == target && target.stateMachine.lastIndex == 2);
        press(-5);
        waitFor("level " + level, () -> GameScreen.currentLevel == level && GameScreen.screenState == 1
                && (GameScreen.player.flags & 8) == 0, 30000);
    }

    /** From the start to the main menu: splash, the sound prompt answered, the title. */
    public static GameScreen toMainMenu(boolean sound) throws Exception {
        GameScreen game = start();
        waitFor("the sound prompt", () -> game.gameState == 8);
        if (!sound) {
            // Down moves the prompt's answer to sound off before -6 confirms it.
            press(-2);
        }
        press(-6);
        waitFor("the title screen", () -> game.gameState == 2 && game.menuPhase == 2);
        press(-5);
        waitFor("the main menu", () -> game.gameState == 3 && game.menuPhase == 3 && game.menuId == 0);
        return game;
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueRestoresLevelCheckpointAndLivesAfterARestart() throws Exception {
        Host.playLevel();
        Host.walkOnto(Host.find(3));
        // A new game starts with 3 lives, and the type 3 pick-up adds one.
        assertEquals(4, GameScreen.livesLeft);
        Host.finishLevel();
        Host.waitForMap();

        Host.enterLevel(2);

        // Pause in the level, exit with yes; then start the program again.
        Host.press(-6);
        Host.exitWithYes();
        // The restarted JVM reads only the saved stores. Host.main formats this line.
        assertEquals("level 2 checkpoint 2 lives 4", Host.restart("continue"));
    }
}

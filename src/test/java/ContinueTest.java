import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueRestoresLevelCheckpointAndLivesAfterARestart() throws Exception {
        GameScreen game = Host.newGame();
        Host.enterLevel(1);
        SoundBank life = Host.find(3);
        Host.teleport((int) (life.posX >> 8) - 20);
        Host.walkTo((int) (life.posX >> 8));
        assertEquals(4, GameScreen.livesLeft);
        Host.finishLevel();
        Host.waitFor("the map screen", () -> GameScreen.currentLevel == 0 && GameScreen.screenState == 1
                && game.gameState == 3 && (GameScreen.player.flags & 8) == 0, 30000);

        Host.enterLevel(2);

        // Pause in the level, exit with yes; then start the program again.
        Host.press(-6);
        Host.choose("Exit");
        Host.press(-1);
        Host.press(-5);
        Host.waitFor("the MIDlet to end", () -> !Host.gameLoopRunning());
        assertEquals("level 2 checkpoint 2 lives 4", Host.restart("continue"));
    }
}

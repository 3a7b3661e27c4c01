/*
 * Follows a fresh start through gameState 1, 8 and 2 to the main menu. Answering the sound prompt
 * with -6 alone leaves the volume at 65, and the cursor starts on New game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrontEndTest {
    @Test
    public void startGoesThroughSplashSoundPromptAndTitleToTheMenu() throws Exception {
        GameScreen game = Host.start();
        Host.waitFor("the splash", () -> game.gameState == 1);
        Host.waitFor("the sound prompt", () -> game.gameState == 8);
        Host.press(-6);
        assertEquals(65, GameScreen.volume);
        Host.waitFor("the title", () -> game.gameState == 2 && game.menuPhase == 2);
        Host.press(-5);
        Host.waitFor("the main menu", () -> game.menuId == 0 && game.menuPhase == 3);
        assertEquals("New game", game.menuLabels[game.menuSelection]);
    }
}

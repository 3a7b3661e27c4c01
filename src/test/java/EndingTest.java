/*
 * Plays level 8 from a fresh game and checks what follows its exit: gameState 6 with the player in
 * state 36, then gameState 7 after key -5, then the main menu after another -5, with currentLevel
 * back at -1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {
    @Test
    public void finishingLevelEightShowsTheEndingThenCreditsThenTheMenu() throws Exception {
        GameScreen game = Host.newGame();
        // As if levels 1 to 7 were done: post 8 opens.
        GameScreen.checkpointIndex = 8;
        Host.enterLevel(8);
        Host.finishLevel();
        Host.waitFor("the ending", () -> game.gameState == 6, 30000);
        assertEquals(36, GameScreen.player.stateMachine.index);
        Host.press(-5);
        Host.waitFor("the credits", () -> game.gameState == 7);
        Host.press(-5);
        Host.waitFor("the main menu", () -> GameScreen.currentLevel == -1 && game.menuId == 0
                && GameScreen.screenState == 1, 30000);
    }
}

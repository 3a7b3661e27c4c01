/*
 * Picks up a gem in level 1 and checks that the exit waits while the required shooter stands. It
 * then finishes the level and checks the results: checkpointIndex becomes 2, posts 1 and 2 show
 * open, and the player stands on post 1. Level 1's saveSlots row holds the counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelDoneTest {
    @Test
    public void theExitEndsTheLevelOpensTheNextPostAndSavesTheCounts() throws Exception {
        GameScreen game = Host.playLevel();
        Host.walkOnto(Host.find(2));
        int taken = GameScreen.collected;
        assertTrue(taken >= 1);

        // The exit waits while the required shooter stands.
        SoundBank exit = Host.find(7);
        Host.teleport((int) (exit.posX >> 8));
        Host.frames(10);
        // After ten frames on the exit, frameCounter is still 2 and the player is still in state
        // 0.
        assertEquals(2, GameScreen.frameCounter);
        assertEquals(0, Host.state());
        Host.finishLevel();
        Host.waitFor("the level done message", () -> game.gameState == 5);
        Host.waitForMap();
        assertEquals(2, GameScreen.checkpointIndex);
        Host.waitFor("posts 1 and 2 open", () -> MapScreenTest.actor(6, 2, 1) != null
                && MapScreenTest.actor(6, 2, 2) != null);
        assertEquals(MapScreenTest.actor(6, 2, 1).posX, GameScreen.player.posX);
        // Level 1's panel: the gems taken of 20, no cage of 2.
        assertEquals(taken, GameScreen.saveSlots[1][0]);
        assertEquals(20, GameScreen.saveSlots[1][1]);
        assertEquals(0, GameScreen.saveSlots[1][2]);
        assertEquals(2, GameScreen.saveSlots[1][3]);
    }
}

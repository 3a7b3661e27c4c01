import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HarmTest {
    /**
     * Waits for the death state, then for the restart: one life fewer, health back at 5, the
     * player in play and standing.
     */
    static void dieAt(int x, int deathState, int livesAfter) throws Exception {
        Host.teleport(x);
        Host.waitFor("state " + deathState, () -> Host.state() == deathState);
        Host.waitFor("the restart", () -> GameScreen.livesLeft == livesAfter && GameScreen.screenState == 1
                && (GameScreen.player.flags & 8) == 0 && Host.state() == 0, 30000);
        assertEquals(5, GameScreen.spawnDelay);
    }

    @Test
    public void hitsBlinkAndProtectHazardsKillLivesRunOutIntoGameOver() throws Exception {
        GameScreen game = Host.playLevel();
        SoundBank player = GameScreen.player;
        // A hit costs one health; the blink and the invulnerable time follow, so staying on the
        // enemy costs no more until they run out.
        SoundBank enemy = Host.find(15);
        Host.teleport((int) (enemy.posX >> 8));
        // Health drops from 5 to 4 on contact.
        Host.waitFor("the hit", () -> GameScreen.spawnDelay == 4);
        assertTrue(player.counters[12] > 0 && player.counters[1] > 0);
        // After 10 more frames on the enemy, health is unchanged because of the invulnerable time.
        Host.frames(10);
        assertEquals(4, GameScreen.spawnDelay);
        Host.waitFor("the next hit", () -> GameScreen.spawnDelay == 3);
        // Moves off the enemy so the next hit cannot land during the water test.
        Host.teleport(120);

        // Water drowns the player: a life is lost and the level restarts at its start.
        dieAt(680, 30, 2);
        // After the restart the player stands at the level's start, x 56.
        assertEquals(56, Host.x());
        // After the checkpoint, a deadly pit restarts the player there.
        SoundBank checkpoint = Host.find(24);
        Host.teleport((int) (checkpoint.posX >> 8));
        // pendingActor holds the checkpoint the player last reached.
        Host.waitFor("the checkpoint", () -> GameScreen.pendingActor == checkpoint);
        dieAt(880, 31, 1);
        // The restart puts the player at exactly the checkpoint's fixed-point x.
        assertEquals(checkpoint.posX, player.posX);
        // Spikes hurt until no health is left, and health never goes below zero.
        Host.teleport(550);
        Host.waitFor("the death", () -> Host.state() == 31, 30000);
        // Health stops at 0 rather than going negative.
        assertEquals(0, GameScreen.spawnDelay);
        Host.waitFor("the restart", () -> GameScreen.livesLeft == 0 && GameScreen.screenState == 1
                && Host.state() == 0 && (GameScreen.player.flags & 8) == 0, 30000);

        // With no lives left the next death is game over, then the main menu.
        Host.teleport(880);
        Host.waitFor("game over", () -> game.gameState == 4, 30000);
        Host.press(-5);
        Host.waitFor("the main menu", () -> GameScreen.currentLevel == -1 && game.menuId == 0
                && GameScreen.screenState == 1 && game.gameState == 3, 30000);
    }
}

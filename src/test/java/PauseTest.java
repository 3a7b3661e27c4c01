/*
 * Drives a running level through the pause menu and checks each of its items in turn. The soft key
 * and the host hiding the game both pause it, and the player stays frozen until Resume. Sound and
 * Help are checked next, then Restart and Main menu, each behind a confirm question that leaves
 * the game state changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void softKeyOrHidingPausesAndEveryPauseItemWorks() throws Exception {
        GameScreen game = Host.playLevel();
        Host.press(-7);
        assertTrue(GameScreen.paused);
        assertEquals(1, game.menuId);
        int x = Host.x();
        Host.frames(5);
        // Five frames with no change in x show that nothing moves while paused.
        assertEquals(x, Host.x());
        Host.choose("Resume");
        assertFalse(GameScreen.paused);

        // The host hiding the game opens the pause menu too.
        game.hideNotify();
        game.showNotify();
        assertTrue(GameScreen.paused);
        assertEquals(1, game.menuId);

        Host.choose("Sound: Medium");
        assertEquals(100, GameScreen.volume);
        Host.choose("Help");
        Host.waitFor("the help pages", () -> game.menuId == 10 && GameScreen.tick > 5);
        // This press takes the help pages back to the pause menu (menu 1) rather than out of the
        // game.
        Host.press(-5);
        assertEquals(1, game.menuId);

        // Restart from the save, after the confirm question: back at the level's start.
        Host.teleport(300);
        Host.choose("Restart");
        assertEquals(9, game.menuId);
        // After Restart the confirm question is menu 9, and pressing -1 before -5 is what makes
        // the answer yes; the level then reloads, so the wait allows 30000.
        Host.press(-1);
        Host.press(-5);
        Host.waitFor("the restarted level", () -> GameScreen.screenState == 1 && GameScreen.player != null
                && Host.x() == 56 && !GameScreen.paused, 30000);
        assertEquals(1, GameScreen.currentLevel);

        // Main menu, after its confirm question (no first, then yes).
        Host.press(-6);
        Host.choose("Main menu");
        assertEquals(8, game.menuId);
        // Pressed alone, -5 answers no, which drops back to the pause menu.
        Host.press(-5);
        assertEquals(1, game.menuId);
        Host.choose("Main menu");
        Host.press(-1);
        Host.press(-5);
        Host.waitFor("the main menu", () -> GameScreen.currentLevel == -1 && game.menuId == 0
                && GameScreen.screenState == 1, 30000);
    }
}

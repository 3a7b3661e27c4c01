/*
 * Pauses the MIDlet through MicroEmulator's bridge and checks that the music player is dropped and
 * GameMidlet.paused is set. It then resumes the MIDlet, opens Exit (menu 6) and backs out once.
 * Finally it leaves through exitWithYes, which waits until GameScreen.run is on no thread's stack.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void hostPauseStopsSoundAndExitWithYesEndsTheMidlet() throws Exception {
        GameScreen game = Host.toMainMenu(true);
        Host.waitFor("the menu music", () -> game.musicPlayer != null);
        MIDletBridge.getMIDletAccess(GameMidlet.instance).pauseApp();
        assertNull(game.musicPlayer);
        assertTrue(GameMidlet.paused);
        MIDletBridge.getMIDletAccess(GameMidlet.instance).startApp();

        Host.choose("Exit");
        assertEquals(6, game.menuId);
        // No is chosen first: back to the menu.
        Host.press(-5);
        assertEquals(0, game.menuId);
        Host.exitWithYes();
    }
}

/*
 * Checks the main menu with sound on: the cursor wraps both ways. Each select on the sound item
 * steps the volume 65, 100, 0, 20, 65; Off stops the music, and it restarts as sound 37 once
 * audible. A restarted JVM then reads the last volume, 0, back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void menuWrapsCyclesTheSoundAndKeepsTheVolumeAcrossRuns() throws Exception {
        GameScreen game = Host.toMainMenu(true);
        // No save store yet: no Continue item.
        assertEquals("New game", game.menuLabels[0]);
        // Key -1 on the first item wraps to the last, and -2 there wraps back to the first.
        Host.press(-1);
        assertEquals(game.menuItemCount - 1, game.menuSelection);
        Host.press(-2);
        assertEquals(0, game.menuSelection);

        Host.choose("Sound: Medium");
        assertEquals(100, GameScreen.volume);
        assertEquals("Sound: High", game.menuLabels[game.menuSelection]);
        Host.press(-5);
        assertEquals(0, GameScreen.volume);
        assertEquals("Sound: Off", game.menuLabels[game.menuSelection]);
        assertNull(game.musicPlayer);
        Host.press(-5);
        assertEquals(20, GameScreen.volume);
        Thread.sleep(100);
        Host.press(-5);
        assertEquals(65, GameScreen.volume);
        Host.waitFor("the menu music again", () -> game.musicPlayer != null
                && game.musicPlayer.getState() == Player.STARTED && game.currentSoundId == 37);
        Host.press(-5);
        Host.press(-5);
        assertEquals(0, GameScreen.volume);

        Host.exitWithYes();

        // The next start of the program reads the volume back from the SOUND store.
        assertEquals("0", Host.restart("volume"));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    @Test
    public void menuMusicPlaysAtTheChosenVolumeAndSoundOffStopsIt() throws Exception {
        GameScreen game = Host.toMainMenu(true);
        Host.waitFor("the menu music", () -> game.musicPlayer != null
                && game.musicPlayer.getState() == Player.STARTED && game.currentSoundId == 37);
        // The host's MIDI volume control keeps no level, so the game's own volume is checked.
        assertEquals(65, GameScreen.volume);
        // A sound that ends here, before any level has made a player, is passed over.
        game.playerUpdate(game.musicPlayer, "endOfMedia", null);

        Host.choose("Sound: Medium");
        // Confirming moves the setting from Medium to Off, and that must also drop the music
        // player.
        Host.press(-5);
        assertEquals("Sound: Off", game.menuLabels[game.menuSelection]);
        assertNull(game.musicPlayer);
    }
}

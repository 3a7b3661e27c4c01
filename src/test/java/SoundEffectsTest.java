import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundEffectsTest {
    @Test
    public void menuMovesPlayAnEffectAndHoveringSoundComesBackAfterAnotherSound() throws Exception {
        GameScreen game = Host.playLevel();
        // The pause menu stops the level's sound; a move in it plays the move effect.
        Host.press(-7);
        // Moving down in the menu plays effect 32, even though the level's sound is stopped.
        Host.press(-2);
        assertEquals(32, game.currentSoundId);
        Host.choose("Resume");

        // Hovering plays sound 42; a gem taken on the way plays its own sound, and when that one
        // ends the hovering sound starts again.
        Host.teleport(64);
        Host.hold(-1, 2);
        Host.hold(-1, 1);
        Host.waitFor("the hovering sound", () -> Host.state() == 9 && game.currentSoundId == 42);
        // The player starts from x 64, and moving right during the hover carries it onto a gem.
        game.keyPressed(-4);
        Host.waitFor("the gem sound", () -> game.currentSoundId == 29);
        game.keyReleased(-4);
        // Sound 42 must come back by itself once effect 29 ends, with no key pressed.
        Host.waitFor("the hovering sound again", () -> game.currentSoundId == 42 && Host.state() == 9);
    }
}

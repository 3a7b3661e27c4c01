import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FistTest {
    /** Charges for this many frames, throws right and returns how far the fist got. */
    static int throwFor(int frames) throws Exception {
        // The two fists are spawnQueue[0] and [1]. Whichever one leaves flag 8 clear after the
        // release was thrown.
        SoundBank fist = GameScreen.spawnQueue[0];
        int start = Host.x();
        GameMidlet.engine.keyPressed(-5);
        Host.waitFor("the charge", () -> Host.state() == 15);
        Host.frames(frames);
        // The charge is read before the release, while the active slot's timer still holds it.
        int charged = GameScreen.player.itemTimers[GameScreen.player.activeSlot];
        GameMidlet.engine.keyReleased(-5);
        Host.waitFor("the throw", () -> (fist.flags & 8) == 0 || (GameScreen.spawnQueue[1].flags & 8) == 0);
        SoundBank thrown = (fist.flags & 8) == 0 ? fist : GameScreen.spawnQueue[1];
        // The speed is 3008 plus 106 a charged tick, clamped at 5120.
        assertEquals(-Math.min(3008 + 106 * charged, 5120), thrown.speedX, 300);
        int[] far = {0};
        Host.waitFor("the fist back", () -> {
            // Keeps the furthest x reached right of the start, because the fist flies out and then
            // comes back.
            far[0] = Math.max(far[0], (int) (thrown.posX >> 8) - start);
            return (thrown.flags & 8) != 0;
        });
        return far[0];
    }

    @Test
    public void longerChargesThrowFurtherUpToTheClampAndTheFistsComeBack() throws Exception {
        Host.playLevel();
        Host.teleport(600);
        int shortThrow = throwFor(1);
        int longThrow = throwFor(6);
        int clamped = throwFor(30);
        // Charges of 30 and 50 frames both hit the clamp, so their distances differ by at most 8
        // px.
        int moreClamped = throwFor(50);
        assertTrue(shortThrow + " < " + longThrow, shortThrow < longThrow);
        assertTrue(longThrow + " < " + clamped, longThrow < clamped);
        assertEquals(clamped, moreClamped, 8);
        // Both fists are back with the player.
        assertTrue((GameScreen.spawnQueue[0].flags & 8) != 0 && (GameScreen.spawnQueue[1].flags & 8) != 0);

        // With both fists out, fire finds none; fire as the player stands up from a crouch then
        // starts no throw either.
        GameScreen game = GameMidlet.engine;
        // Two charge-and-release rounds send both fists out, leaving none for the next fire.
        for (int fist = 0; fist < 2; fist++) {
            game.keyPressed(-5);
            Host.waitFor("the charge", () -> Host.state() == 15);
            game.keyReleased(-5);
            Host.waitFor("the throw done", () -> Host.state() == 0);
        }
        // Fire with no fist home starts no charge.
        Host.hold(-5, 1);
        game.keyPressed(-2);
        Host.waitFor("the crouch", () -> Host.state() == 4);
        game.keyReleased(-2);
        Host.waitFor("standing up", () -> Host.state() == 6);
        // Both fists are still out, so the fire during the stand-up threw nothing.
        assertTrue((GameScreen.spawnQueue[0].flags & 8) == 0 && (GameScreen.spawnQueue[1].flags & 8) == 0);
        Host.hold(-5, 1);
        Host.waitFor("standing", () -> Host.state() == 0);
    }
}

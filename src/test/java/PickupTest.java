import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {
    static void walkOnto(int type) throws Exception {
        SoundBank item = Host.find(type);
        Host.teleport((int) (item.posX >> 8) - 24);
        Host.waitFor("the floor", () -> Host.state() == 0);
        GameMidlet.engine.keyPressed(-4);
        Host.waitFor("the pick-up", () -> (item.flags & 8) != 0);
        GameMidlet.engine.keyReleased(-4);
        Host.frames(2);
    }

    @Test
    public void gemsHealthLifeFlightAndCheckpointWithTheHudBars() throws Exception {
        Host.playLevel();
        walkOnto(2);
        assertEquals(1, GameScreen.collected);
        assertNotEquals(0, GameScreen.channelState[2]);

        // Hurt by the first enemy, then healed by the health pick-up.
        SoundBank enemy = Host.find(15);
        Host.teleport((int) (enemy.posX >> 8));
        Host.waitFor("the hit", () -> GameScreen.spawnDelay == 4);
        Host.teleport((int) (enemy.posX >> 8) + 40);
        walkOnto(5);
        assertEquals(5, GameScreen.spawnDelay);
        walkOnto(3);
        assertEquals(4, GameScreen.livesLeft);
        assertNotEquals(0, GameScreen.channelState[0]);

        walkOnto(24);
        assertEquals(Host.find(24), GameScreen.pendingActor);

        // Flight: the player hovers, and holding up rises for longer than a hover lasts.
        walkOnto(4);
        assertEquals(-1, GameScreen.player.counters[7]);
        Host.hold(-1, 3);
        int y = Host.y();
        Host.hold(-1, 40);
        assertEquals(9, Host.state());
        assertTrue(Host.y() < y - 40);
    }
}

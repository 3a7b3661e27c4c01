/*
 * Walks the player onto one pick-up of each kind in a level and checks the global counters and HUD
 * bars that each one changes. The order is a gem, an enemy hit and the health that undoes it, an
 * extra life, a checkpoint and then flight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {
    @Test
    public void gemsHealthLifeFlightAndCheckpointWithTheHudBars() throws Exception {
        Host.playLevel();
        Host.walkOnto(Host.find(2));
        assertEquals(1, GameScreen.collected);
        assertNotEquals(0, GameScreen.hudBarState[2]);

        // Hurt by the first enemy, then healed by the health pick-up.
        SoundBank enemy = Host.find(15);
        // posX keeps 8 fraction bits, so the shift gives the pixel column that teleport takes.
        Host.teleport((int) (enemy.posX >> 8));
        Host.waitFor("the hit", () -> GameScreen.spawnDelay == 4);
        Host.teleport((int) (enemy.posX >> 8) + 40);
        Host.walkOnto(Host.find(5));
        // The hit left spawnDelay at 4, so getting 5 back shows the heal.
        assertEquals(5, GameScreen.spawnDelay);
        Host.walkOnto(Host.find(3));
        assertEquals(4, GameScreen.livesLeft);
        assertNotEquals(0, GameScreen.hudBarState[0]);

        Host.walkOnto(Host.find(24));
        assertEquals(Host.find(24), GameScreen.pendingActor);

        // Flight: the player hovers, and holding up rises for longer than a hover lasts.
        Host.walkOnto(Host.find(4));
        assertEquals(-1, GameScreen.player.counters[7]);
        Host.hold(-1, 3);
        int y = Host.y();
        // Still hovering after 40 more frames and over 40 pixels higher shows that flight outlasts
        // a plain hover.
        Host.hold(-1, 40);
        assertEquals(9, Host.state());
        assertTrue(Host.y() < y - 40);
    }
}

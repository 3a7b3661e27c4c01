/*
 * Starts a new game and checks the map screen. A save store exists and map music (sound 36) plays.
 * Post 1 opens while post 2 stays locked. A sign is ridden while the player stands at it, and post
 * 1 leads into level 1, 144 tiles wide.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapScreenTest {
    /**
     * Returns the first actor matching type, state (lastIndex) and counters[0]; for type 6 this
     * test reads state 1 as locked, 2 as open and 3 as a sign.
     */
    static SoundBank actor(int type, int state, int value) {
        for (SoundBank actor : GameMidlet.engine.actors) {
            if (actor.type == type && actor.stateMachine.lastIndex == state && actor.counters[0] == value) {
                return actor;
            }
        }
        return null;
    }

    @Test
    public void newGameOpensTheMapWhereTheFirstPostOpensAndLeadsIntoItsLevel() throws Exception {
        GameScreen game = Host.newGame();
        assertTrue(game.hasSaveStore());
        Host.waitFor("the map music", () -> game.currentSoundId == 36 && game.musicPlayer != null);
        // Post 1 opens (checkpoint 1), post 2 stays locked; unplayed levels show the placeholder.
        Host.waitFor("post 1 open", () -> actor(6, 2, 1) != null);
        assertNotNull(actor(6, 1, 2));
        assertEquals(-1, GameScreen.saveSlots[1][1]);

        // A sign shows its text while the player stands at it.
        SoundBank sign = actor(6, 3, 1);
        Host.walkTo((int) (sign.posX >> 8));
        Host.waitFor("the sign panel", () -> GameScreen.player.riding == sign);
        Host.walkTo(60);

        Host.enterLevel(1);
        assertEquals(144, game.mapWidth);
    }
}

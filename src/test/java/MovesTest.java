import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovesTest {
    @Test
    public void walkTurnJumpHoverCrawlAndSlopesWithTheCameraFollowing() throws Exception {
        GameScreen game = Host.playLevel();
        SoundBank player = GameScreen.player;
        // Facing right, a tap left only turns; holding it walks left.
        Host.teleport(120);
        int x = Host.x();
        Host.hold(-3, 1);
        // After a one-frame tap, bit 0 of flags is still clear, so the tap only turns the player
        // and does not start a walk.
        assertEquals(0, player.flags & 1);
        assertEquals(x, Host.x());
        Host.hold(-3, 8);
        assertTrue(Host.x() < x);
        Host.hold(-4, 12);
        assertEquals(1, player.flags & 1);
        assertTrue(player.facingRight);
        // The camera is read before the longer hold, so only the scrolling caused by the walk that
        // follows is compared.
        int camera = game.cameraX;
        Host.hold(-4, 20);
        assertTrue(game.cameraX > camera);

        // A jump straight up, up again in the air hovers, then it lands.
        Host.teleport(120);
        x = Host.x();
        Host.hold(-1, 4);
        // y grows downward, so any value under the ground line of 192 means the player is in the
        // air.
        assertTrue(Host.y() < 192);
        Host.hold(-1, 2);
        assertEquals(9, Host.state());
        Host.waitFor("the landing", () -> Host.state() == 0 && Host.y() == 192);
        assertEquals(x, Host.x());
        // A jump to the right (key 3) lands further right.
        Host.hold(51, 2);
        Host.waitFor("the landing", () -> Host.state() == 0);
        assertTrue(Host.x() > x + 16);
        // Falling from a jump straight up, key 3 starts a hover at full speed to the right.
        Host.teleport(100);
        Host.hold(-1, 2);
        Host.waitFor("the fall", () -> Host.state() == 11);
        // Key 3 is pressed only once state 11 is reached, so the hover starts from the fall and
        // not from the jump's rise.
        game.keyPressed(51);
        Host.waitFor("the hover", () -> Host.state() == 9);
        assertEquals(-1024, player.speedX);
        game.keyReleased(51);

        // Standing, the low ceiling stops the player; crouched it crawls under and stays down.
        Host.teleport(140);
        Host.hold(-4, 10);
        assertTrue(Host.x() < 154);
        game.keyPressed(-2);
        Host.waitFor("the crouch", () -> Host.state() == 4);
        game.keyPressed(-4);
        Host.waitFor("the crawl under the ceiling", () -> Host.state() == 5 && Host.x() > 180);
        game.keyReleased(-4);
        game.keyReleased(-2);
        // Both keys are up, and a few frames pass in which the player could stand; under the
        // ceiling it must stay in state 4.
        Host.frames(5);
        assertEquals(4, Host.state());

        // Up the slope onto the hill and down the other side.
        Host.teleport(1434);
        game.keyPressed(-4);
        // 176 is 16 above the ground line of 192, which is the height of the hill top.
        Host.waitFor("the hill top", () -> Host.y() == 176);
        Host.waitFor("the foot of the hill", () -> Host.x() > 1544 && Host.y() == 192);
        game.keyReleased(-4);
    }
}

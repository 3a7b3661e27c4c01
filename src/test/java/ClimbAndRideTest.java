import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClimbAndRideTest {
    @Test
    public void ledgeBarVinePlatformAndRing() throws Exception {
        GameScreen game = Host.playLevel();
        // A high jump against the block grabs its ledge; up pulls the player onto it.
        Host.teleport(370);
        // Right is held through the jump so the player reaches the block's wall.
        game.keyPressed(-4);
        Host.hold(-1, 10);
        // State 27 is the ledge hang. The second jump further down reaches the vines instead.
        Host.waitFor("the ledge hang", () -> Host.state() == 27);
        game.keyReleased(-4);
        Host.hold(-1, 2);
        // A y of 128 px is the block's top, and the shelf's top as well.
        Host.waitFor("standing on the block", () -> Host.state() == 0 && Host.y() == 128);

        // Under the bar a jump hangs from it; right moves along it, and past its end the player drops.
        Host.teleport(1195);
        // The test waits to land before teleporting again, so the jump starts from standing.
        Host.waitFor("the floor", () -> Host.state() == 0);
        Host.teleport(1230);
        Host.hold(-1, 8);
        Host.waitFor("hanging", () -> Host.state() == 28);
        game.keyPressed(-4);
        Host.waitFor("moving along the bar", () -> Host.state() == 29);
        // Passing x 1325 while leaving state 29 means the bar has ended, not that the player let
        // go early.
        Host.waitFor("the drop at the bar's end", () -> Host.x() > 1325 && Host.state() != 29);
        game.keyReleased(-4);
        Host.waitFor("the floor", () -> Host.state() == 0);

        // A jump into the vines holds on to them; down lets go; from the vines' top the player
        // climbs up and right onto the shelf.
        Host.teleport(1065);
        Host.waitFor("the floor", () -> Host.state() == 0);
        Host.hold(-4, 6);
        Host.hold(-1, 10);
        Host.waitFor("on the vines", () -> Host.state() == 16);
        Host.hold(-2, 2);
        // A y of 192 px is the floor, the same height the far side of the pit is checked at.
        Host.waitFor("the floor", () -> Host.state() == 0 && Host.y() == 192);
        Host.hold(-1, 10);
        Host.waitFor("on the vines", () -> Host.state() == 16);
        // Key code 51 is the '3' key. Here and on the platform below it moves up and to the right.
        Host.hold(51, 2);
        Host.waitFor("on the shelf", () -> Host.state() == 0 && Host.y() == 128);
        assertTrue(Host.x() > 1120);

        // The platform carries the player right across the deadly pit, pausing at the end.
        SoundBank platform = Host.find(10);
        Host.teleport(770);
        Host.waitFor("the floor", () -> Host.state() == 0);
        Host.hold(51, 2);
        Host.waitFor("on the platform", () -> GameScreen.player.riding == platform);
        // The platform's state 10 is its pause. The crossing can outlast the default 20 s, so the
        // wait is 30 s.
        Host.waitFor("the pause at the path's end", () -> platform.stateMachine.lastIndex == 10, 30000);
        assertTrue(Host.x() > 930);
        Host.hold(51, 2);
        Host.waitFor("the far side", () -> Host.state() == 0 && Host.y() == 192);
        assertTrue(Host.x() > 976);

        // A fist that hits the ring swings the player from it.
        Host.teleport(1354);
        Host.hold(-5, 3);
        Host.waitFor("the swing", () -> Host.state() == 25);
        SoundBank ring = Host.find(9);
        // Both values are raw fixed-point positions, so the player hangs at exactly the ring's x.
        assertEquals(ring.posX, GameScreen.player.posX);
        Host.hold(-1, 2);
        Host.waitFor("the floor", () -> Host.state() == 0);
    }
}

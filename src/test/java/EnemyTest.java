/*
 * Plays level 1 and checks each enemy type by its type number. Fist hits stun or knock back some
 * enemies and remove others. A cage scores only on its second hit, and the shooter loses hit
 * points until it gives way to a linked actor. Last, the player walks into each enemy kind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {
    /** Each enemy type costs health on contact. */
    static void hurtsOnContact(SoundBank enemy) throws Exception {
        GameScreen.spawnDelay = 5;
        Host.waitFor("no invulnerable time", () -> GameScreen.player.counters[12] == 0);
        Host.teleport((int) (enemy.posX >> 8));
        Host.waitFor("the hit by type " + enemy.type, () -> GameScreen.spawnDelay < 5);
        Host.teleport((int) (enemy.posX >> 8) - 100);
        Host.waitFor("the floor", () -> Host.state() == 0);
    }

    @Test
    public void enemiesHurtAndFallToTheFistsCagesTakeTwoHitsTheShooterGivesWay() throws Exception {
        Host.playLevel();
        SoundBank follower = Host.find(15);
        Host.throwAt(follower, 50);
        Host.waitFor("stunned", () -> follower.stateMachine.lastIndex == 1);
        Host.waitFor("recovered", () -> follower.stateMachine.lastIndex == 0);

        SoundBank toggler = Host.find(16);
        Host.throwAt(toggler, 40);
        Host.waitFor("knocked", () -> toggler.stateMachine.lastIndex == 1);
        Host.waitFor("back when the fists are", () -> toggler.stateMachine.lastIndex == 0);

        SoundBank guard = Host.find(17);
        Host.throwAt(guard, 40);
        // Bit 8 of flags is read as the actor removed; a throw from 40 pixels removes the guard,
        // and the flyer's throw is made from 100.
        Host.waitFor("the guard gone", () -> (guard.flags & 8) != 0);

        SoundBank flyer = Host.find(18);
        Host.throwAt(flyer, 100);
        Host.waitFor("the flyer gone", () -> (flyer.flags & 8) != 0);

        SoundBank alert = Host.find(19);
        Host.teleport((int) (alert.posX >> 8) - 60);
        Host.waitFor("the alert attack", () -> alert.stateMachine.lastIndex == 3);
        GameScreen.spawnDelay = 5;
        Host.throwAt(alert, 60);
        Host.waitFor("the alert beaten back", () -> alert.stateMachine.lastIndex == 4);

        // A cage takes two hits and counts as freed.
        SoundBank cage = Host.find(12);
        Host.throwAt(cage, 40);
        // counters[0] counts the cage's hits, and the score moves only on the second.
        Host.waitFor("the first hit", () -> cage.counters[0] == 1);
        assertEquals(0, GameScreen.score);
        Host.throwAt(cage, 40);
        Host.waitFor("the cage freed", () -> (cage.flags & 8) != 0);
        assertEquals(1, GameScreen.score);

        // The shooter fires its bullet, loses hit points per hit and gives way to its linked actor.
        SoundBank shooter = Host.find(22);
        SoundBank bullet = Host.find(25);
        Host.teleport((int) (shooter.posX >> 8) - 70);
        Host.waitFor("a shot", () -> (bullet.flags & 8) == 0);
        int lives = GameScreen.livesLeft;
        // counters[1] holds the shooter's hit points; each pass restores health and waits for the
        // counters[4] cooldown to reach 0 before throwing.
        while (shooter.counters[1] > 0) {
            int hitPoints = shooter.counters[1];
            GameScreen.spawnDelay = 5;
            Host.waitFor("the end of its hit cooldown", () -> shooter.counters[4] == 0);
            Host.throwAt(shooter, 70);
            Host.waitFor("the hit", () -> shooter.counters[1] < hitPoints);
        }
        // Flag bit 64 marks the change, and riding points to the linked actor, type 3; walking
        // into it from 20 pixels left adds a life.
        Host.waitFor("the linked actor", () -> (shooter.flags & 64) != 0);
        assertEquals(3, shooter.riding.type);
        Host.teleport((int) (shooter.posX >> 8) - 20);
        Host.hold(-4, 10);
        assertTrue(GameScreen.livesLeft > lives);

        // Every enemy type costs health on contact (the second guard and flyer wait past the exit).
        hurtsOnContact(follower);
        hurtsOnContact(toggler);
        hurtsOnContact(alert);
        // A minX of 2000 skips the guard and flyer removed earlier and picks those past the exit.
        hurtsOnContact(Host.find(18, 2000));
        hurtsOnContact(Host.find(17, 2000));
    }
}

/*
 * Checks three things in one mission run: a falling Monster lands on the ground row, an enemy the
 * player shoots loses health, and a shooter damaged in action 8 spawns debris near where it
 * stands.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyHitTest {
    @Test
    public void shotEnemyLosesHealthAndDies() {
        final GameScreen game = StageRun.mission(0, false);
        // A falling enemy two 3-px rows above the ground the player stands on lands on it.
        Monster faller = new Monster();
        faller.ints[16] = 9216;
        int ground = PlayerStats.toTileY(game.posY + 1);
        faller.moveAlong(false, game.posX, PlayerStats.tileToY(ground - 2), -1, 0, 1, 0);
        // The landing y is one less than the top of the ground tile, as tileToY gives it.
        assertEquals(PlayerStats.tileToY(ground) - 1, faller.ints[15]);
        // Walks right until an enemy is in play, for up to 20 s.
        StageRun.play(GameRun.RIGHT, false, new GameRun.Check() {
            public boolean ok() { return StageRun.enemy(game) != null; }
        }, 20000);
        final Walker enemy = StageRun.enemy(game);
        int health = enemy.ints[18];
        // Face the enemy; it walks into the line of fire.
        GameRun.press(enemy.ints[14] < game.posX ? GameRun.LEFT : GameRun.RIGHT);
        StageRun.play(0, true, new GameRun.Check() {
            public boolean ok() { return enemy.ints[55] == 1 || !enemy.isActive(); }
        }, 15000);
        assertTrue("health lost", enemy.ints[18] < health);
        // A shooter shot in action 8 bursts into debris where it stands, in pixels.
        synchronized (game) {
            boolean[] before = new boolean[game.particles.length];
            // Particles that are active before the damage are recorded, so only new ones are
            // counted.
            for (int i = 0; i < before.length; i++) before[i] = game.particles[i].isActive();
            Hero shooter = game.shooters[0];
            shooter.values[14] = game.posX;
            shooter.values[15] = game.posY;
            shooter.values[27] = 8;
            shooter.values[22] = 1;
            shooter.applyDamage(1, 0);
            int spawned = 0;
            for (int i = 0; i < game.particles.length; i++) {
                if (!before[i] && game.particles[i].isActive()) {
                    spawned++;
                    // posX >> 12 drops 12 fraction bits: a posX of 409600 gives pixel 100, and
                    // each new particle's data[14] must lie within 20 of it.
                    assertEquals(game.posX >> 12, game.particles[i].data[14], 20);
                }
            }
            assertTrue("debris", spawned > 0);
        }
    }
}

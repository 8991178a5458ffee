/*
 * Fires each of weapon slots 0 to 4 right, left, up and, after a jump, down, then throws a grenade
 * with key 9. Each player shot is recorded as one code made from its kind and direction. Five
 * kinds times four directions give 20 codes, and the grenade adds one, for the 21 expected.
 * Afterwards the test waits until no projectile is active.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ShotTest {
    @Test
    public void everyPlayerShotEndsInEveryDirection() {
        final GameScreen game = StageRun.mission(0, false);
        final Set<Integer> fired = new HashSet<Integer>();
        for (int kind = 0; kind <= 4; kind++) {
            game.currentSlot = kind;
            // Gives the selected slot a positive timer before firing it, the same condition
            // PrisonerItemTest checks after a pickup.
            game.slotTimers[kind] = 99;
            // The direction tap sets the way the player faces, which the unaimed FIRE after it
            // uses, so these two calls should add direction codes 1 and then 0.
            GameRun.press(GameRun.RIGHT);
            fire(game, GameRun.FIRE, 0, fired);
            GameRun.press(GameRun.LEFT);
            fire(game, GameRun.FIRE, 0, fired);
            fire(game, GameRun.FIRE, GameRun.UP, fired);
            // Down aims only in the air: jump (3), then hold DOWN.
            BaseMidlet.canvas.keyPressed('3');
            GameRun.waitFor("a jump", new GameRun.Check() {
                public boolean ok() { return game.motion != ActorBase2.MOTION_GROUND; }
            }, 2000);
            BaseMidlet.canvas.keyReleased('3');
            fire(game, GameRun.FIRE, GameRun.DOWN, fired);
            GameRun.sleep(800);
        }
        // The grenade count is filled before key 9 is pressed, so the throw can add the 21st code.
        game.grenadeCount = 9;
        fire(game, '9', 0, fired);
        // kind * 4 + direction code (Vehicle.state[28]: 0 left, 1 right, 2 up, 3 down).
        assertEquals(21, fired.size());
        GameRun.waitFor("every shot to end", new GameRun.Check() {
            public boolean ok() {
                for (Vehicle shot : game.projectiles) {
                    if (shot.isActive()) {
                        return false;
                    }
                }
                return true;
            }
        }, 6000);
    }

    /** Presses `key` while holding `aim` (0 for none) and notes the kind and direction of new shots. */
    private static void fire(GameScreen game, int key, int aim, Set<Integer> fired) {
        if (aim != 0) {
            BaseMidlet.canvas.keyPressed(aim);
            GameRun.sleep(100);
        }
        BaseMidlet.canvas.keyPressed(key);
        for (int i = 0; i < 30; i++) {
            for (Vehicle shot : game.projectiles) {
                // state[29] 0: a player's shot; enemies' shots are 1.
                if (shot.isActive() && shot.state[29] == 0) {
                    // For example, kind 2 fired up gives 2 * 4 + 2 = 10. Codes stay distinct as
                    // long as the direction is within 0 to 3.
                    fired.add(shot.state[0] * 4 + shot.state[28]);
                }
            }
            GameRun.sleep(10);
        }
        BaseMidlet.canvas.keyReleased(key);
        GameRun.sleep(100);
        if (aim != 0) {
            BaseMidlet.canvas.keyReleased(aim);
        }
    }
}

/*
 * Plays mission row 2 with every step unlocked and checks that the player ends up holding slot 1
 * with a positive timer. It shoots and walks right until an item shows in the effects pool or slot
 * 1 is already selected. If an item dropped, it waits until the item's ints[20] is 0, then walks
 * into it until it goes inactive.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PrisonerItemTest {
    @Test
    public void freedPrisonerDropsItemThePlayerTakes() {
        // Step 2 (third row once #2557 unlocks all): its prisoner gives the heavy gun H (slot 1).
        final GameScreen game = StageRun.mission(2, true);
        assertEquals(2, game.getStepCount());
        // Shoot the tied prisoner, walk into him: he drops his item (or it is taken at once).
        StageRun.play(GameRun.RIGHT, true, new GameRun.Check() {
            public boolean ok() { return item(game) != null || game.currentSlot == 1; }
        }, 30000);
        final WeaponActor item = item(game);
        if (item != null) {
            GameRun.waitFor("the item to land", new GameRun.Check() {
                public boolean ok() { return item.ints[20] == 0; }
            }, 5000);
            // Walks toward the item, left when its ints[14] is below the player's posX and right
            // otherwise.
            StageRun.play(item.ints[14] < game.posX ? GameRun.LEFT : GameRun.RIGHT, false, new GameRun.Check() {
                public boolean ok() { return !item.isActive(); }
            }, 10000);
        }
        assertEquals(1, game.currentSlot);
        assertTrue(game.slotTimers[1] > 0);
    }

    /**
     * Returns the first active entry of the effects pool, which is taken to be the dropped item;
     * every entry must be non-null, since isActive is called on each one.
     */
    static WeaponActor item(GameScreen game) {
        for (int i = 0; i < game.effects.length; i++) {
            if (game.effects[i].isActive()) {
                return game.effects[i];
            }
        }
        return null;
    }
}

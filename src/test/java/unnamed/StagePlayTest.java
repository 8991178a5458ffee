/*
 * Starts mission row 0 and checks that posX grows while RIGHT is held for 800 ms, and that FIRE
 * puts an active kind-0 shot in the pool within a second. It then reads StageScene's private
 * hudRects by reflection. For the listed HUD boxes that share the value at index 6, it asserts
 * that no two intersect.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StagePlayTest {
    @Test
    public void playerWalksRightAndFires() throws Exception {
        final GameScreen game = StageRun.mission(0, false);
        assertEquals(1, StageRun.scene(game));
        int x = game.posX;
        GameRun.hold(GameRun.RIGHT, 800);
        assertTrue("walked right", game.posX > x);
        BaseMidlet.canvas.keyPressed(GameRun.FIRE);
        GameRun.waitFor("a pistol shot", new GameRun.Check() {
            public boolean ok() {
                for (int i = 0; i < game.projectiles.length; i++) {
                    // Kind 0 is the pistol's shot; enemy shots are other kinds.
                    if (game.projectiles[i].isActive() && game.projectiles[i].state[0] == 0) {
                        return true;
                    }
                }
                return false;
            }
        }, 1000);
        BaseMidlet.canvas.keyReleased(GameRun.FIRE);
        // The HUD entries that are cleared and redrawn on a change (lives, health, score, weapon,
        // its time, grenades, boss bar) don't overlap, so none wipes another.
        java.lang.reflect.Field rects = StageScene.class.getDeclaredField("hudRects");
        rects.setAccessible(true);
        int[][] boxes = (int[][]) rects.get(game);
        // Boxes 5 and 7 to 12 are left out of the overlap check.
        int[] cleared = {0, 1, 2, 3, 4, 6, 13};
        for (int a : cleared) {
            for (int b : cleared) {
                // Only boxes with equal values at index 6 are compared. a < b tests each pair
                // once: 0 with 13, for example, but never 13 with 0.
                if (a < b && boxes[a][6] == boxes[b][6]) {
                    assertFalse(a + " and " + b, RectUtil.intersects(boxes[a], boxes[b]));
                }
            }
        }
    }
}

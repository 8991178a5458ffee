package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StagePlayTest {
    @Test
    public void playerWalksRightAndFires() {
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
    }
}

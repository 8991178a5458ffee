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
        GameRun.press(GameRun.FIRE);
        boolean shot = false;
        for (int i = 0; i < game.projectiles.length; i++) {
            shot |= game.projectiles[i].isActive();
        }
        assertTrue("a shot flies", shot);
    }
}

/*
 * Opens Options from the main menu, presses the right soft key, and expects mode 6 again within
 * three seconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuJobsTest {
    @Test
    public void mainMenuOpensOptionsAndReturns() {
        GameScreen game = GameRun.toMainMenu(false);
        GameRun.openOptions(game);
        GameRun.press(GameRun.RSK);
        GameRun.waitForMode(game, 6, 3000);
        assertEquals(6, GameRun.state(game));
    }
}

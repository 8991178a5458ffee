package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuJobsTest {
    @Test
    public void mainMenuOpensOptionsAndReturns() {
        GameScreen game = GameRun.toMainMenu(false);
        // Options is the fifth entry: Missions, Campaign, Records, Options.
        for (int i = 0; i < 3; i++) {
            GameRun.press(GameRun.DOWN);
        }
        GameRun.press(GameRun.FIRE);
        GameRun.waitForMode(game, 7, 3000);
        GameRun.press(GameRun.RSK);
        GameRun.waitForMode(game, 6, 3000);
        assertEquals(6, GameRun.state(game));
    }
}

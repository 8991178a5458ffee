/*
 * Runs the community login and one menu request while nothing listens on the configured port.
 */
package unnamed;

import org.junit.Test;

/** No community server on the port: the requests end on their error screens and the game goes on. */
public class CommunityDownTest {
    @Test
    public void requestsToAServerThatIsDownEndOnTheErrorScreen() throws Exception {
        GameScreen game = CommunityTest.login(new CommunityTest().jad(false));
        // The failed login shows screen 36; the game goes on to the community menu.
        CommunityTest.toCommunityMenu(game, 36);
        GameRun.press(GameRun.FIRE);
        // The failed request ends on screen 41, and FIRE there leads back to the community menu.
        GameRun.waitForMode(game, 41, 10000);
        GameRun.press(GameRun.FIRE);
        GameRun.waitForMode(game, 43, 5000);
    }
}

/*
 * Leaves the player one life and 1 health, lets the first enemy end that life, and checks the
 * continue prompt and that LSK resumes play.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void losingTheLastLifeAsksToContinue() {
        final GameScreen game = StageRun.mission(0, false);
        // The last life with little health left: the first enemy hit ends it.
        game.lifeCount = 1;
        game.health = 1;
        StageRun.play(GameRun.RIGHT, false, new GameRun.Check() {
            public boolean ok() { return StageRun.enemy(game) != null; }
        }, 20000);
        StageRun.play(0, false, new GameRun.Check() {
            public boolean ok() { return StageRun.scene(game) != 1; }
        }, 30000);
        // Once play (scene 1) ends, the game must be in scene 9.
        assertEquals(9, StageRun.scene(game));
        // LSK continues: play goes on with lives again.
        GameRun.press(GameRun.LSK);
        GameRun.waitFor("play", new GameRun.Check() {
            public boolean ok() { return StageRun.scene(game) == 1; }
        }, 3000);
        // Continuing counts one continue and gives lives back.
        assertEquals(1, game.continues);
        assertTrue(game.lifeCount > 0);
    }
}

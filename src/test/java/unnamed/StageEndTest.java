/*
 * Sets the campaign progress to step 2 and rebuilds the main menu through Options so that FIRE
 * picks Continue. It then plays right while firing until StageScene leaves state 1, and expects
 * state 6. It reads record "a", where the int after a boolean and two ints must be 4. Last, it
 * confirms screens with FIRE until mode 24.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class StageEndTest {
    @Test
    public void areaEndShowsResultsSavesTheNextStepAndAsksForAName() throws Exception {
        final GameScreen game = GameRun.toMainMenu(false);
        // Saved campaign progress at step 2, the last of area 1 (as record "a" would restore it);
        // the main menu, built again via Options, then offers Continue first.
        game.currentStep = 2;
        GameRun.openOptions(game);
        GameRun.press(GameRun.RSK);
        GameRun.waitForMode(game, 6, 3000);
        GameRun.press(GameRun.FIRE);
        StageRun.start(game);
        assertEquals(2, game.getStepCount());
        assertTrue("Continue starts with lives", game.lifeCount > 0);
        // A campaign total that makes the high-score table (its last row is 150000).
        game.score = 400000;
        StageRun.play(GameRun.RIGHT, true, new GameRun.Check() {
            public boolean ok() { return StageRun.scene(game) != 1; }
        }, 60000);
        assertEquals(6, StageRun.scene(game));
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(PersistentData.readRecord("a")));
        // The first three fields are read only to skip them; the fourth int is the one checked.
        saved.readBoolean();
        saved.readInt();
        saved.readInt();
        assertEquals(4, saved.readInt());
        // Confirming the results (and the rank screen) asks for a name.
        for (int i = 0; i < 5 && game.mode != 24; i++) {
            GameRun.press(GameRun.FIRE);
            GameRun.sleep(1000);
        }
        assertEquals(24, game.mode);
    }
}

/*
 * Puts a score into the high score table without playing. It writes StageScene's private result
 * and calls its private setState(13) through reflection, then types a name and checks the table's
 * first row.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class HighScoreTest {
    /** A qualifying score asks for a name (T9 keys) and the table then lists name and score. */
    @Test
    public void enteredNameAndScoreShowInTheTable() throws Exception {
        GameScreen game = GameRun.toMainMenu(false);
        // Playing a whole area is too slow here: set the result as computeResult does on the area
        // results screen, then take the state the game takes when that screen is dismissed.
        Field result = StageScene.class.getDeclaredField("result");
        Method setState = StageScene.class.getDeclaredMethod("setState", int.class);
        result.setAccessible(true);
        setState.setAccessible(true);
        synchronized (game) {
            result.setInt(game, 1500000);
            setState.invoke(game, 13);
        }
        // Screen 24 is the name entry that setState(13) leads to with this result.
        GameRun.waitForMode(game, 24, 10000);
        // D, then R and Y by multi-tap.
        int[] keys = {'3', '7', '7', '7', '9', '9', '9'};
        for (int i = 0; i < keys.length; i++) {
            GameRun.press(keys[i]);
        }
        assertEquals("DRY", new String(game.nameChars));
        GameRun.press(GameRun.LSK);
        GameRun.waitForMode(game, 15, 3000);
        // First place, ahead of the default 1 125 000.
        String row = new String(game.currentMenu.getItems()[0][0]);
        // The row must start with rank 1, hold the name after its start and end with the score.
        assertTrue(row, row.startsWith("1") && row.indexOf("DRY") > 0 && row.endsWith("1500000"));
    }
}

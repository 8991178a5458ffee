/*
 * Runs the language choice twice: on first boot it selects the second language, and through
 * Options it selects the first one again. Each time it checks that TextData returns different text
 * and that the screen on show was rebuilt with it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LanguageTest {
    /** The first-boot language screen, then Options → Language, each reload the text. */
    @Test
    public void pickingALanguageReloadsTheText() {
        GameScreen game = GameRun.start("app.jad");
        GameRun.waitForState(game, 6, 20000);
        GameRun.waitForMode(game, 0, 1000);
        // Read before choosing, so the two languages' texts for the same id can be compared.
        String english = new String(TextData.getString(65671));
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        GameRun.waitForMode(game, 1, 5000);
        // DOWN then FIRE on the first-boot screen selects language 1.
        assertEquals(1, TextData.getLanguage());
        String french = new String(TextData.getString(65671));
        assertFalse(french.equals(english));
        // The sound prompt on screen shows the reloaded title.
        assertEquals(french, text(game.currentMenu.getTitleLines()));

        // Back to the first language through Options → Language (entry 5 of 6).
        GameRun.press(GameRun.FIRE);
        GameRun.splashesToMainMenu(game);
        GameRun.openOptions(game);
        String frenchOptions = text(game.currentMenu.getItems()[0]);
        for (int i = 0; i < 4; i++) {
            GameRun.press(GameRun.DOWN);
        }
        GameRun.press(GameRun.FIRE);
        GameRun.waitForMode(game, 22, 3000);
        GameRun.press(GameRun.FIRE);
        // Choosing a language passes through state 12 before the game is back in state 6 on
        // Options.
        GameRun.waitForState(game, 12, 3000);
        GameRun.waitForState(game, 6, 10000);
        GameRun.waitForMode(game, 7, 3000);
        assertEquals(0, TextData.getLanguage());
        // The sound entry, first on Options, is back in the first language.
        assertEquals(new String(TextData.getString(36)), text(game.currentMenu.getItems()[0]));
        assertFalse(text(game.currentMenu.getItems()[0]).equals(frenchOptions));
    }

    private static String text(char[][] lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Lines are joined with one space, so the wrapped title compares equal to the
            // unwrapped string.
            text.append(i == 0 ? "" : " ").append(lines[i]);
        }
        return text.toString();
    }
}

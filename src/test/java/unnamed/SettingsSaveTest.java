/*
 * Turns sound on through the first Options entry and returns to mode 6. It then checks flag 1,
 * checks that record "b" holds 1 at byte index 2, and checks that readSettings brings flag 1 back
 * from those bytes after it is cleared.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class SettingsSaveTest {
    /** Sound turned on in Options is saved to record store "b" and read back at the next start. */
    @Test
    public void soundSettingIsSavedAndReadBack() {
        GameScreen game = GameRun.toMainMenu(false);
        GameRun.openOptions(game);
        // The first entry toggles sound; then back to the main menu.
        GameRun.press(GameRun.FIRE);
        // Turning sound on starts the title music, which can hold the game thread for a moment.
        GameRun.sleep(1000);
        GameRun.press(GameRun.RSK);
        GameRun.waitForMode(game, 6, 5000);
        assertTrue(game.hasFlag(1));

        // The record must be at least three bytes long for the index 2 read below.
        byte[] saved = PersistentData.readRecord("b");
        // Vibration, auto pause, sound: the third value.
        assertTrue(saved[2] == 1);
        // A new start begins with sound off, then load step 15 reads the record.
        synchronized (game) {
            game.setFlag(1, false);
            game.readSettings(new DataInputStream(new ByteArrayInputStream(saved)));
        }
        assertTrue(game.hasFlag(1));
    }
}

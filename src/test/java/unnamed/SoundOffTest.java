/*
 * With sound off, the menu has slot 0 loaded but no player, and playerSounds[0] is -1. Pressing
 * FIRE on the Options sound entry sets flag 1 and starts sound 0 playing. A second press frees the
 * player and sets the record back to -1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sound off plays nothing; Options turns it on (title music starts) and off (it stops). */
public class SoundOffTest {
    @Test
    public void soundOptionStartsAndStopsTitleMusic() {
        GameScreen game = GameRun.toMainMenu(false);
        // The menu asked for slot 0, loaded, but the sound flag is off.
        assertTrue(game.hasSlot(0));
        assertNull(game.players[0]);
        assertEquals(-1, game.playerSounds[0]);
        GameRun.openOptions(game);
        // Sound is the first Options entry.
        GameRun.press(GameRun.FIRE);
        // Each toggle gets 300 ms to take effect before its results are read.
        GameRun.sleep(300);
        assertTrue(game.hasFlag(1));
        assertEquals(0, game.playerSounds[0]);
        assertTrue(game.playerPlaying[0]);
        GameRun.press(GameRun.FIRE);
        GameRun.sleep(300);
        assertNull(game.players[0]);
        assertEquals(-1, game.playerSounds[0]);
    }
}

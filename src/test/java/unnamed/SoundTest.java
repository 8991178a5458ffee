/*
 * Starts with sound on and checks the manager's record for slot 0 on the menu. It then goes
 * through mode 27 into stage play, pressing FIRE only until state 9. Slot 0 must already be
 * released at that point, while the stage's sound 2 is polled for up to three seconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Sound on: the title music (slot 0) is loaded and started on the menu, and a stage drops it for
 * its own music (slot 2). No audio device here, so the manager's own record is read back.
 */
public class SoundTest {
    @Test
    public void titleMusicPlaysOnMenuAndStageMusicReplacesIt() {
        final GameScreen game = GameRun.toMainMenu(true);
        assertTrue(game.hasSlot(0));
        assertEquals(0, game.playerSounds[0]);
        assertTrue(game.playerPlaying[0]);
        // Missions, first mission; the loaded stage starts on FIRE.
        GameRun.press(GameRun.FIRE);
        GameRun.waitForMode(game, 27, 3000);
        GameRun.press(GameRun.FIRE);
        // FIRE is pressed only after a poll fails, so the loading screens are confirmed but
        // nothing is fired once state 9 is seen.
        GameRun.waitFor("stage play", new GameRun.Check() {
            public boolean ok() {
                // No FIRE once playing: a shot's effect would take the one player from the music.
                if (GameRun.state(game) == 9) {
                    return true;
                }
                GameRun.press(GameRun.FIRE);
                return false;
            }
        }, 20000);
        assertFalse(game.hasSlot(0));
        GameRun.waitFor("stage music", new GameRun.Check() {
            public boolean ok() {
                return game.playerSounds[0] == 2 && game.playerPlaying[0];
            }
        }, 3000);
    }
}

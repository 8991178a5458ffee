/*
 * mission goes from the main menu into play and ends in start, which StageEndTest also calls on
 * its own after Continue. Once a stage runs, scene reads StageScene's private state field by
 * reflection, and play holds a key and taps FIRE between polls of a check. Every key goes through
 * BaseMidlet.canvas, so a game must already be running through GameRun.toMainMenu.
 */
package unnamed;

/** Test support for the stage tests: enters a mission, reads the scene state, plays with keys. */
final class StageRun {
    private StageRun() {}

    /** Main menu, optionally the #2557 code (all steps), then the mission of list row `row`, in play. */
    static GameScreen mission(int row, boolean unlock) {
        GameScreen game = GameRun.toMainMenu(false);
        if (unlock) {
            // '2' and '5' also move and confirm in the menu (the exit prompt opens): RSK goes back.
            for (int key : new int[] {'#', '2', '5', '5', '7'}) {
                GameRun.press(key);
            }
            GameRun.press(GameRun.RSK);
            GameRun.waitForMode(game, 6, 3000);
        }
        GameRun.press(GameRun.FIRE);
        GameRun.waitForMode(game, 27, 3000);
        // row DOWN presses move the mission list, so row 0 takes the first mission with no
        // presses.
        for (int i = 0; i < row; i++) {
            GameRun.press(GameRun.DOWN);
        }
        GameRun.press(GameRun.FIRE);
        return start(game);
    }

    /** From the level loading screen: FIRE once loaded starts play; LSK skips a tutorial. */
    static GameScreen start(final GameScreen game) {
        // Waits up to 5 s for state 10 first, so no FIRE is spent on an earlier screen; FIRE is
        // then pressed until state 9.
        GameRun.waitForState(game, 10, 5000);
        while (GameRun.state(game) != 9) {
            GameRun.press(GameRun.FIRE);
        }
        // The pause comes before tutorialActive is read.
        GameRun.sleep(300);
        if (game.tutorialActive) {
            GameRun.press(GameRun.LSK);
        }
        return game;
    }

    /** StageScene's own state: 1 play, 4 end, 5 mission results, 6 area results, 9 continue prompt. */
    static int scene(GameScreen game) {
        try {
            java.lang.reflect.Field f = StageScene.class.getDeclaredField("state");
            f.setAccessible(true);
            return f.getInt(game);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds `key` (0 for none), taps FIRE when `fire`, until `until` holds; fails after ms. */
    static void play(int key, boolean fire, GameRun.Check until, int ms) {
        // The deadline is fixed before the loop, so ms limits the whole call. The check runs
        // before each tap, so a condition that already holds returns at once without any FIRE.
        long end = System.currentTimeMillis() + ms;
        if (key != 0) {
            BaseMidlet.canvas.keyPressed(key);
        }
        try {
            while (!until.ok()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out while playing");
                }
                if (fire) {
                    BaseMidlet.canvas.keyPressed(GameRun.FIRE);
                }
                GameRun.sleep(100);
                // Each round takes 200 ms, FIRE down 100 ms and up 100 ms, so a 30000 ms limit
                // allows about 150 taps.
                if (fire) {
                    BaseMidlet.canvas.keyReleased(GameRun.FIRE);
                }
                GameRun.sleep(100);
            }
        } finally {
            if (key != 0) {
                BaseMidlet.canvas.keyReleased(key);
            }
        }
    }

    /** The first live enemy in play, or null. */
    static Walker enemy(GameScreen game) {
        for (int i = 0; i < game.actors.length; i++) {
            Walker w = game.actors[i];
            // Null slots, inactive actors and actors whose ints[55] is 1 are passed over.
            if (w != null && w.isActive() && w.ints[55] != 1) {
                return w;
            }
        }
        return null;
    }
}

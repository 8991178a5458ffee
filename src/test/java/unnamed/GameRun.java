/*
 * Starts the game from a JAD file, waits on its state by polling, and feeds key events straight to
 * the canvas. start returns the canvas once the MIDlet has created it. The waitFor helpers poll a
 * Check every 50 ms until it holds or the time runs out. press and hold call keyPressed and
 * keyReleased with pauses between them.
 */
package unnamed;

import java.lang.reflect.Field;

/**
 * Test support: starts the MIDlet M in MicroEmulator without a window, in the test's JVM (one
 * start a JVM: the pom forks a new JVM for each test class), and presses keys on its canvas.
 */
final class GameRun {
    /**
     * Negative codes, as the canvas receives them, for the game and soft keys; tests pass
     * characters such as '3' for the number keys.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LSK = -6, RSK = -7;

    private GameRun() {}

    static GameScreen start(String jad) {
        // The system class loader loads the game with the tests' own loader, so BaseMidlet.canvas
        // here is the game's own field.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", jad, "com.ixtatec.game.metalslug4.M"});
        waitFor("the canvas", new Check() { public boolean ok() { return BaseMidlet.canvas != null; } }, 10000);
        return (GameScreen) BaseMidlet.canvas;
    }

    /** Starts the game and passes the language and sound prompts (sound as given) to the main menu. */
    static GameScreen toMainMenu(boolean sound) {
        final GameScreen game = start("app.jad");
        waitForMode(game, 0, 20000);
        press(FIRE);
        waitForMode(game, 1, 5000);
        // UP before FIRE picks the entry above the default one on the sound prompt.
        if (sound) {
            press(UP);
        }
        press(FIRE);
        splashesToMainMenu(game);
        return game;
    }

    /** From the first splash screen (3) through the second (5) to the main menu (6). */
    static void splashesToMainMenu(GameScreen game) {
        waitForMode(game, 3, 5000);
        press(FIRE);
        waitForMode(game, 5, 5000);
        press(FIRE);
        waitForMode(game, 6, 5000);
    }

    /** From the main menu to Options (screen 7), the fourth entry: Missions, Campaign, Records, Options. */
    static void openOptions(GameScreen game) {
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForMode(game, 7, 3000);
    }

    static void press(int key) {
        hold(key, 120);
    }

    static void hold(int key, int ms) {
        BaseMidlet.canvas.keyPressed(key);
        // A press lasts ms plus 160 ms, so press takes 280 ms in all.
        sleep(ms);
        BaseMidlet.canvas.keyReleased(key);
        sleep(160);
    }

    static void waitForMode(final GameScreen game, final int mode, int ms) {
        waitFor("screen " + mode, new Check() { public boolean ok() { return game.mode == mode; } }, ms);
        // A screen takes keys once it has been drawn.
        sleep(400);
    }

    static void waitForState(final GameScreen game, final int state, int ms) {
        waitFor("state " + state, new Check() { public boolean ok() { return state(game) == state; } }, ms);
    }

    /** The top of GameScreen's state stack. */
    static int state(GameScreen game) {
        try {
            Field stack = GameScreen.class.getDeclaredField("stateStack");
            Field depth = GameScreen.class.getDeclaredField("stackDepth");
            stack.setAccessible(true);
            depth.setAccessible(true);
            // Returns the element at index stackDepth, so stackDepth is the index of the top, not
            // a count.
            return ((int[]) stack.get(game))[depth.getInt(game)];
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check, int ms) {
        long end = System.currentTimeMillis() + ms;
        // check is called from the test thread without taking any lock.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

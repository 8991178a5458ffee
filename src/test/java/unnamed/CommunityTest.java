/*
 * Drives the game through the community flow against a separate server process that is started for
 * each test on a free port. jad builds a descriptor that points the game at that port, and login
 * and toCommunityMenu step through the opening screens with key presses. The test then registers,
 * submits scores, and reads the table and a ranking list. Afterwards it reads the server's log
 * file to check which scores reached it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

/** Community requests against the stand-in server stubs/CommunityServer.java, started here. */
public class CommunityTest {
    /**
     * Set only by jad(true); stop destroys it after each test.
     */
    private Process stub;

    /** A JAD like community.jad pointing at a free port; with `up`, the stand-in listens there. */
    String jad(boolean up) throws Exception {
        // Binding port 0 lets the system pick an unused port, and closing the socket frees that
        // port for the server process.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        if (up) {
            // Runs the server source file with the test's own JVM and passes it the port; its
            // output goes to a log file that the test reads later.
            stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CommunityServer.java", "" + port)
                .redirectErrorStream(true).redirectOutput(new File("target/community-stub.log")).start();
            // Tries to connect every 200 ms; after 30 s the last connection error is thrown.
            for (long end = System.currentTimeMillis() + 30000;; GameRun.sleep(200)) {
                try {
                    new Socket("127.0.0.1", port).close();
                    break;
                } catch (java.io.IOException e) {
                    if (System.currentTimeMillis() > end) throw e;
                }
            }
        }
        String name = "target/community-" + port + ".jad";
        FileWriter out = new FileWriter(name);
        for (String line : Files.readAllLines(Paths.get("community.jad"))) {
            // Only the UNITYENTRYPOINT line is replaced, and every other line of community.jad is
            // copied as it is. Without up, the URL points at a port where nothing listens.
            out.write((line.startsWith("UNITYENTRYPOINT") ? "UNITYENTRYPOINT: http://127.0.0.1:" + port + "/" : line) + "\n");
        }
        out.close();
        return name;
    }

    @After
    public void stop() {
        if (stub != null) stub.destroy();
    }

    /** Starts the game and passes the language and sound prompts, which sends the login. */
    static GameScreen login(String jad) {
        GameScreen game = GameRun.start(jad);
        GameRun.waitForMode(game, 0, 20000);
        GameRun.press(GameRun.FIRE);
        GameRun.waitForMode(game, 1, 5000);
        GameRun.press(GameRun.FIRE);
        return game;
    }

    /** From the message screen `mode` (LSK) through the title screens to the community menu. */
    static void toCommunityMenu(final GameScreen game, int mode) {
        GameRun.waitForMode(game, mode, 10000);
        // The message screens take LSK once their text has run.
        GameRun.waitFor("the text", new GameRun.Check() { public boolean ok() { return game.isLastPage(); } }, 5000);
        GameRun.sleep(300);
        GameRun.press(GameRun.LSK);
        GameRun.splashesToMainMenu(game);
        // Missions, Campaign, then the community menu.
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        GameRun.waitForMode(game, 43, 5000);
    }

    @Test
    public void registerSubmitTopScoresAndRanking() throws Exception {
        final GameScreen game = login(jad(true));
        // An unknown user is offered registration; entry 0 opens the name entry.
        GameRun.waitForMode(game, 32, 10000);
        GameRun.press(GameRun.FIRE);
        GameRun.waitForMode(game, 33, 5000);
        GameRun.press('2');
        GameRun.press('3');
        GameRun.sleep(1200);
        GameRun.press(GameRun.LSK);
        // The welcome screen shows the stand-in's answer for the name.
        GameRun.waitForMode(game, 37, 10000);
        assertEquals("Welcome, AD.", new String(game.extraText));
        toCommunityMenu(game, 37);
        // A score remembered after a stage is sent from screen 51 (LSK).
        synchronized (game) {
            game.startScene(null, 4321);
            game.setScreen(51);
        }
        GameRun.waitForMode(game, 51, 5000);
        GameRun.press(GameRun.LSK);
        GameRun.waitForMode(game, 53, 10000);
        // A score sent while another is pending waits for it; each is sent once.
        synchronized (game) {
            // Both sends are made in one locked block, so the second is made while the first is
            // still pending.
            game.sendResult(100);
            game.sendResult(200);
        }
        // pendingId back at -1 is taken to mean that both answers have come in.
        GameRun.waitFor("both answers", new GameRun.Check() { public boolean ok() { return game.pendingId == -1; } }, 10000);
        GameRun.sleep(500);
        String submits = "";
        for (String line : Files.readAllLines(Paths.get("target/community-stub.log"))) {
            // The score is the text after "): submit ", which is 10 characters long; a line ending
            // in "): submit 100" adds "100 ".
            if (line.contains("): submit ")) submits += line.substring(line.indexOf("): submit ") + 10) + " ";
        }
        // The remembered score comes first, then 100 and 200 in the order sent, each only once.
        assertEquals("4321 100 200 ", submits);
        // Top scores: the table holds the new player and the score, and the player's rank.
        synchronized (game) {
            game.setScreen(43);
        }
        GameRun.waitForMode(game, 43, 5000);
        GameRun.press(GameRun.FIRE);
        GameRun.waitForMode(game, 42, 10000);
        // The table has a single row holding the registered name and the first score, and the
        // caller's rank is 1.
        assertEquals(1, game.tableReader.count);
        assertEquals("AD", game.tableReader.names[0]);
        assertEquals(4321, game.tableReader.scores[0]);
        assertEquals(1, game.tableReader.rank);
        // A ranking list from the community menu.
        GameRun.press(GameRun.RSK);
        GameRun.waitForMode(game, 43, 5000);
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        GameRun.waitForMode(game, 38, 5000);
        GameRun.press(GameRun.FIRE);
        GameRun.waitForMode(game, 39, 10000);
    }
}

/*
 * A stand-in for the game's community server, for trying the online features (OPERATORCOMMUNITY =
 * IPC or SPR) on this host. It is not the real server, which cannot be had here: it speaks the same
 * framing as the game (ServerLink) and the request bodies ScreenTransition writes, and keeps the
 * registrations and the submitted scores in memory only, so they are gone when it stops.
 *
 * Start (JDK 11 or later, no build needed):  java stubs/CommunityServer.java [port]
 * It listens on 127.0.0.1, port 8090 unless given; community.jad points UNITYENTRYPOINT at it.
 *
 * Each request is an HTTP POST whose body is:
 *   int 90001, UTF user id, int device id, int game id, UTF language, int 0, int 1  (ServerLink)
 *   int kind, then the kind's fields:
 *     1 login     nothing
 *     2 register  UTF name, UTF number ("" when there is none)
 *     3 scores    UTF table ("" for the overall table), int first position (0 for the top)
 *     4 ranking   int list (1 to 10), UTF name ("" for the caller)
 *     5 info      nothing
 *     6 submit    int score, UTF text
 * The answer is HTTP 200 with: long server time, int kind, UTF user id, int 0 (the header the game
 * skips), then int status (0 done, 1 unknown user, 2 refused), UTF message, and with status 0:
 *     login     UTF name registered for the user id
 *     register  UTF name
 *     scores    UTF table, int first, int the caller's rank (0 when not ranked), int number of
 *               ranked players, int count, count times (int position, UTF name, int score, UTF "")
 *     ranking   int the player's position (0 when not ranked)
 *     info      int count, count UTF: the latest (up to) three news lines, newest first (who
 *               joined, changed name or set a new best score)
 *     submit    int the rank of the player's best score
 * A player's best score is what the tables show; every ranking list is answered from that one
 * table. A body it cannot read gets HTTP 400.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommunityServer {
    static final int LOGIN = 1, REGISTER = 2, SCORES = 3, RANKING = 4, INFO = 5, SUBMIT = 6;
    static final int DONE = 0, UNKNOWN_USER = 1, REFUSED = 2;
    static final int ROWS = 10;

    static class Player {
        String userId;
        String name;
        String number;
        boolean scored;
        int best;
        long bestOrder; // which submission set the best score: the earlier one ranks first on a tie
    }

    // Registered players by user id, in registration order.
    private final Map<String, Player> players = new LinkedHashMap<>();
    // News lines, oldest first.
    private final List<String> news = new ArrayList<>();
    private long submissions;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        CommunityServer community = new CommunityServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", community::handle);
        server.start();
        System.out.println("community stand-in listening on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer = null;
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                answer = answer(new DataInputStream(exchange.getRequestBody()));
            }
        } catch (IOException e) {
            answer = null;
        }
        if (answer == null) {
            System.out.println("unreadable request, answered 400");
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Reads one request and returns the answer's bytes, or null when the header is wrong. */
    private synchronized byte[] answer(DataInputStream in) throws IOException {
        if (in.readInt() != 90001) {
            return null;
        }
        String userId = in.readUTF();
        int deviceId = in.readInt();
        int gameId = in.readInt();
        String language = in.readUTF();
        if (in.readInt() != 0 || in.readInt() != 1) {
            return null;
        }
        int kind = in.readInt();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis());
        out.writeInt(kind);
        out.writeUTF(userId);
        out.writeInt(0);

        Player caller = players.get(userId);
        String request;
        switch (kind) {
            case LOGIN:
                request = "login";
                if (caller == null) {
                    status(out, UNKNOWN_USER, "");
                } else {
                    status(out, DONE, "");
                    out.writeUTF(caller.name);
                }
                break;
            case REGISTER: {
                String name = in.readUTF().trim();
                String number = in.readUTF().trim();
                request = "register " + quote(name) + (number.isEmpty() ? "" : " number " + quote(number));
                Player holder = byName(name);
                if (name.isEmpty()) {
                    status(out, REFUSED, "A name is needed.");
                } else if (holder != null && holder != caller) {
                    status(out, REFUSED, "The name " + name + " is taken.");
                } else {
                    if (caller == null) {
                        caller = new Player();
                        caller.userId = userId;
                        players.put(userId, caller);
                        news.add(name + " joined");
                    } else if (!name.equals(caller.name)) {
                        news.add(caller.name + " is now " + name);
                    }
                    caller.name = name;
                    caller.number = number;
                    status(out, DONE, "Welcome, " + name + ".");
                    out.writeUTF(name);
                }
                break;
            }
            case SCORES: {
                String table = in.readUTF();
                int first = in.readInt();
                request = "scores " + quote(table) + " from " + first;
                if (!table.isEmpty()) {
                    status(out, REFUSED, "There is no table " + table + ".");
                } else if (first < 0) {
                    status(out, REFUSED, "There is no position " + first + ".");
                } else {
                    List<Player> ranked = ranked();
                    int count = Math.max(0, Math.min(ROWS, ranked.size() - first));
                    status(out, DONE, "");
                    out.writeUTF(table);
                    out.writeInt(first);
                    out.writeInt(caller == null ? 0 : ranked.indexOf(caller) + 1);
                    out.writeInt(ranked.size());
                    out.writeInt(count);
                    for (int i = first; i < first + count; i++) {
                        Player p = ranked.get(i);
                        out.writeInt(i + 1);
                        out.writeUTF(p.name);
                        out.writeInt(p.best);
                        out.writeUTF("");
                    }
                }
                break;
            }
            case RANKING: {
                int list = in.readInt();
                String name = in.readUTF();
                request = "ranking list " + list + (name.isEmpty() ? "" : " for " + quote(name));
                Player who = name.isEmpty() ? caller : byName(name);
                if (list < 1 || list > 10) {
                    status(out, REFUSED, "There is no ranking list " + list + ".");
                } else if (who == null) {
                    status(out, UNKNOWN_USER, "");
                } else {
                    status(out, DONE, "");
                    out.writeInt(ranked().indexOf(who) + 1);
                }
                break;
            }
            case INFO: {
                request = "info";
                int count = Math.min(3, news.size());
                status(out, DONE, "");
                out.writeInt(count);
                for (int i = 0; i < count; i++) {
                    out.writeUTF(news.get(news.size() - 1 - i));
                }
                break;
            }
            case SUBMIT: {
                int score = in.readInt();
                String text = in.readUTF();
                request = "submit " + score + (text.isEmpty() ? "" : " " + quote(text));
                if (caller == null) {
                    status(out, UNKNOWN_USER, "Register first to submit scores.");
                } else if (score < 0) {
                    status(out, REFUSED, "A score cannot be below 0.");
                } else {
                    submissions++;
                    if (!caller.scored || score > caller.best) {
                        caller.scored = true;
                        caller.best = score;
                        caller.bestOrder = submissions;
                        news.add(caller.name + " scored " + score);
                    }
                    status(out, DONE, "");
                    out.writeInt(ranked().indexOf(caller) + 1);
                }
                break;
            }
            default:
                return null;
        }
        out.flush();
        System.out.println("user " + quote(userId) + " (device " + deviceId + ", game " + gameId + ", language "
            + quote(language) + "): " + request);
        return bytes.toByteArray();
    }

    private static void status(DataOutputStream out, int status, String message) throws IOException {
        out.writeInt(status);
        out.writeUTF(message);
    }

    /** The registered player with this name (case ignored), or null. */
    private Player byName(String name) {
        for (Player p : players.values()) {
            if (p.name.equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** The players that have a score, best first; on a tie the earlier best first. */
    private List<Player> ranked() {
        List<Player> ranked = new ArrayList<>();
        for (Player p : players.values()) {
            if (p.scored) {
                ranked.add(p);
            }
        }
        ranked.sort((a, b) -> a.best != b.best ? Integer.compare(b.best, a.best) : Long.compare(a.bestOrder, b.bestOrder));
        return ranked;
    }

    private static String quote(String s) {
        return "\"" + s + "\"";
    }
}

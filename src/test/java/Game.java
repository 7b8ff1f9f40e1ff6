import standin.StandIn;

import java.util.ArrayList;
import java.util.List;

/** The application as StandInServer starts it, once for each test JVM, and what it prints. */
final class Game {
    private static final List<String> OUT = new ArrayList<>();
    private static StandInServer server;

    /** Runs the commands and returns the lines they printed. */
    static List<String> run(String... commands) {
        if (server == null) {
            StandIn.out = OUT::add;
            server = new StandInServer();
        }
        OUT.clear();
        for (String c : commands) {
            server.command(c);
        }
        return new ArrayList<>(OUT);
    }

    /** Logs the players in, registers them and starts their game. */
    static List<String> play(String a, String b) {
        return run("login " + a, "login " + b, a + " REGISTER " + a + " pw", b + " REGISTER " + b + " pw", "wait 11000");
    }
}

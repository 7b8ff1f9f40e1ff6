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

    /** The player of the game started in out who is on team 1. */
    static String teamOne(List<String> out) {
        return out.stream().filter(l -> l.endsWith(" <- T1")).findFirst().get().split(" ")[0];
    }

    /** The lines of out that are about the player. */
    static List<String> lines(List<String> out, String player) {
        return out.stream().filter(l -> l.startsWith(player + " ")).toList();
    }
}

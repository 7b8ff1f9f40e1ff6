/*
 * Stand-in for the game server that loads this application: a short example that plays the
 * server's part. It starts RoamingServer, reads commands from standard input, one a line, and
 * writes to standard output what each client is sent (README lists the commands).
 */
import standin.StandIn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static final Pattern ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    private final RoamingServer app = new RoamingServer();
    private final Map<String, StandIn.Session> clients = new HashMap<>();

    public StandInServer() {
        app.initialize(new Properties());
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            server.command(line);
        }
    }

    /** Runs one command; an exception that it throws is written out. */
    public void command(String line) {
        String[] words = line.split(" ", 2);
        try {
            switch (words[0]) {
                case "login":
                    clients.put(words[1], new StandIn.Session(words[1], app));
                    break;
                case "wait":
                    StandIn.CLOCK.advance(Long.parseLong(words[1]));
                    break;
                case "logout":
                case "drop":
                    client(words[1]).disconnect(words[0].equals("logout"));
                    break;
                default:
                    String message = ESCAPE.matcher(words[1]).replaceAll(
                            m -> Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
                    int end = message.indexOf(": ");
                    if (message.startsWith("@") && end > 0) {
                        client(words[0]).message(message.substring(1, end), message.substring(end + 2));
                    } else {
                        client(words[0]).message(message);
                    }
            }
        } catch (Exception e) {
            StandIn.out.accept("error: " + e);
        }
    }

    private StandIn.Session client(String name) {
        if (!clients.containsKey(name)) {
            throw new IllegalArgumentException("no client " + name);
        }
        return clients.get(name);
    }
}

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The game as two players play it, each test with its own pair of three-letter names. */
class GameTest {
    private static final String FLAG1 = "\\u0004\\u0005flag1\\u000bFlagCreator\\u000acreateFlag\\u0005\\u0002\\u00011"
            + "\\u0003\\u0006-104.0\\u0003\\u00031.0\\u0003\\u00030.0\\u0004\\u0006render";
    private static final String FLAG2 = "\\u0004\\u0005flag2\\u000bFlagCreator\\u000acreateFlag\\u0005\\u0002\\u00012"
            + "\\u0003\\u0006-113.0\\u0003\\u000415.0\\u0003\\u00030.0\\u0004\\u0006render";

    /** A float argument of a Panda3D packet. */
    private static String arg(String value) {
        return String.format("\\u0003\\u%04x", value.length()) + value;
    }

    private static String setPos(String name, String x, String y, String z) {
        return "\\u0001\\u0003" + name + "\\u0006setPos\\u0003" + arg(x) + arg(y) + arg(z);
    }

    /** What a player is sent when another comes into sight. */
    private static List<String> seen(String to, String name, String x, String y, String h) {
        return List.of(to + " <- N" + name, to + " <- " + setPos(name, x, y, "0.0"),
                to + " <- \\u0001\\u0003" + name + "\\u0004setH\\u0001" + arg(h));
    }

    private static String other(List<String> out, String a, String b) {
        return Game.teamOne(out).equals(a) ? b : a;
    }

    @Test
    void twoWaitingPlayersStartAGameAfterTenSeconds() {
        List<String> out = Game.run("login amy", "login bea", "amy REGISTER amy pw", "bea REGISTER bea pw",
                "amy @Waiting Room #0: Chello");
        assertEquals(List.of("amy <- ACK", "amy joined @Waiting Room #0", "amy <- @Waiting Room #0: C\\u0003amyhello"),
                Game.lines(out, "amy"));
        out = Game.run("wait 11000", "login cyd", "cyd REGISTER cyd pw", "logout cyd");
        String one = Game.teamOne(out), two = other(out, "amy", "bea");
        assertEquals(List.of(one + " <- START", one + " <- T1", one + " joined @Team 1",
                one + " <- " + setPos(one, "-101", "1", "0"), one + " <- " + FLAG1,
                one + " joined @Zone.Zone 0Channel", one + " joined @World Channel", one + " left @Waiting Room #0"),
                Game.lines(out, one));
        assertEquals(List.of(two + " <- START", two + " <- T2", two + " joined @Team 2",
                two + " <- " + setPos(two, "-110", "15", "0"), two + " <- " + FLAG2,
                two + " joined @Zone.Zone 3Channel", two + " joined @World Channel", two + " left @Waiting Room #0"),
                Game.lines(out, two));
        assertTrue(out.contains("cyd joined @Waiting Room #0"), out.toString());
    }

    @Test
    void worldChannelChatAndMovesBetweenZones() {
        List<String> out = Game.play("cal", "dee");
        String one = Game.teamOne(out), two = other(out, "cal", "dee"), world = " @World Channel: ";
        out = Game.run(one + world + "Chi", one + world + "LZone 1", one + world + "LZone 2", one + world + "LZone 3",
                one + world + "LZone 9");
        List<String> expected = new ArrayList<>(List.of(one + " <-" + world + "C\\u0003" + one + "hi",
                one + " left @Zone.Zone 0Channel", one + " joined @Zone.Zone 1Channel", one + " left @Zone.Zone 1Channel",
                one + " <- \\u0003\\u0001\\u0005flag1", one + " <- " + FLAG2));
        expected.addAll(seen(one, two, "-110.0", "15.0", "0.0"));
        expected.addAll(List.of(one + " joined @Zone.Zone 2Channel", one + " left @Zone.Zone 2Channel",
                one + " joined @Zone.Zone 3Channel"));
        assertEquals(expected, Game.lines(out, one));
        expected = new ArrayList<>(List.of(two + " <-" + world + "C\\u0003" + one + "hi"));
        expected.addAll(seen(two, one, "-101.0", "1.0", "0.0"));
        assertEquals(expected, Game.lines(out, two));
    }

    @Test
    void flagsAreGrabbedDroppedRespawnedAndCaptured() {
        List<String> out = Game.play("eda", "fin");
        String one = Game.teamOne(out), two = other(out, "eda", "fin"), world = " @World Channel: F";
        String drop = one + world + "2D\\u00002.0\\u00003.0\\u00004.0";
        // the first drop's timer runs out while the flag lies dropped again: no respawn until the second's does
        out = Game.run(one + world + "1G", one + world + "2G", drop, one + world + "2G", "wait 5000", drop, "wait 5000");
        String to = two + " <- @World Channel: \\u0001\\u0005flag2";
        String grab = to + "\\u0004grab\\u0001\\u0004\\u0003" + one;
        String dropped = to + "\\u0004drop\\u0001\\u0004\\u0006render";
        assertEquals(List.of(grab, dropped, grab, dropped), Game.lines(out, two));
        out = Game.run("wait 5000", one + world + "2R", one + world + "2G", one + world + "2C");
        assertEquals(List.of(to + "\\u0007respawn\\u0000", grab, to + "\\u0007capture\\u0000"), Game.lines(out, two));
        // after a capture, a flag grabbed and dropped again still respawns
        out = Game.run(one + world + "2G", drop, "wait 10000");
        assertEquals(List.of(grab, dropped, to + "\\u0007respawn\\u0000"), Game.lines(out, two));
    }

    @Test
    void teamChannelChatAndPositions() {
        List<String> out = Game.play("gil", "hob");
        String one = Game.teamOne(out), two = other(out, "gil", "hob"), team = " @Team 1: ";
        out = Game.run(one + team + "Chi", one + team + "X5.0", one + team + "Y6.0", one + team + "Z9.0",
                one + team + "H7.0", two + " @World Channel: LZone 1");
        assertEquals(List.of(one + " <-" + team + "C\\u0003" + one + "hi", one + " <-" + team + "O\\u0003" + one + "X5.0",
                one + " <-" + team + "O\\u0003" + one + "Y6.0", one + " <-" + team + "O\\u0003" + one + "H7.0"),
                Game.lines(out, one).subList(0, 4));
        assertTrue(out.containsAll(seen(two, one, "5.0", "6.0", "7.0")), out.toString());
    }

    @Test
    void zoneChannelRelaysPositionsToZonesInSight() {
        List<String> out = Game.play("ivy", "jay");
        String one = Game.teamOne(out), two = other(out, "ivy", "jay"), zone = " @Zone.Zone 0Channel: ";
        out = Game.run(one + zone + "X3.0", two + " @World Channel: LZone 2", one + zone + "Y4.0",
                two + " @World Channel: LZone 1", one + zone + "H2.0");
        assertEquals(List.of(two + " <- O\\u0003" + one + "H2.0"),
                Game.lines(out, two).stream().filter(l -> l.contains(" <- O")).toList());
        assertTrue(out.containsAll(seen(two, one, "3.0", "4.0", "0.0")), out.toString());
    }

    @Test
    void panda3dPacketsCallMethodsOnPlayers() {
        List<String> out = Game.play("kai", "lou");
        String one = Game.teamOne(out), two = other(out, "kai", "lou");
        out = Game.run(one + " \\u0001relaySend\\u0001String\\u0001hi",
                one + " \\u0002Player." + two + "\\u0001relaySend\\u0001String\\u0001hey",
                one + " \\u0001noSuchMethod\\u0001String\\u0001x", one + " \\u0002Nobody\\u0001relaySend\\u0001String\\u0001x");
        assertEquals(List.of(one + " <- hi", two + " <- hey"), out);
        // a method that packets may not call is not called, so the player's last zone stays its own
        out = Game.run(one + " \\u0001setLastZone\\u0001String\\u0001Zone 3", one + " @World Channel: LZone 3");
        assertTrue(out.contains(one + " joined @Zone.Zone 3Channel"), out.toString());
    }
}

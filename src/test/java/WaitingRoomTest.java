import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WaitingRoomTest {
    @Test
    void aThirdPlayerWaitsInTheNextRoom() {
        // a and b fill Waiting Room #0, so c and d open #1. After the 11-second wait both pairs
        // are started.
        List<String> out = Game.run("login a", "login b", "login c", "login d", "a REGISTER a pw", "b REGISTER b pw",
                "c REGISTER c pw", "d REGISTER d pw", "wait 11000");
        assertTrue(out.containsAll(List.of("b joined @Waiting Room #0", "c joined @Waiting Room #1",
                "d joined @Waiting Room #1", "c <- START", "d <- START")), out.toString());
    }

    @Test
    void aPlayerWhoLeavesWhileWaitingFreesItsPlace() {
        // y drops out while waiting, so z takes y's place beside x in Waiting Room #0 and that
        // pair starts.
        List<String> out = Game.run("login x", "login y", "x REGISTER x pw", "y REGISTER y pw", "drop y", "login z",
                "z REGISTER z pw", "wait 11000");
        assertTrue(out.containsAll(List.of("z joined @Waiting Room #0", "x <- START", "z <- START")), out.toString());
        assertFalse(out.toString().contains("error"), out.toString());
        // a player who leaves a game frees no place in a waiting room
        out = Game.run("logout x", "login p", "login q", "p REGISTER p pw", "q REGISTER q pw", "wait 11000");
        assertTrue(out.containsAll(List.of("p <- START", "q <- START")), out.toString());
    }
}

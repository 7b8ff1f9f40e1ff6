import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReconnectTest {
    @Test
    void aPlayerWhoComesBackWithinTenSecondsIsBackInTheGame() {
        Game.play("gil", "hal");
        List<String> out = Game.run("drop hal", "login hal", "hal LOGIN hal pw", "hal @World Channel: Cback",
                "hal \\u0001relaySend\\u0001String\\u0001hi", "wait 10000");
        assertTrue(out.containsAll(List.of("hal joined @World Channel", "gil <- @World Channel: C\\u0003halback", "hal <- hi")),
                out.toString());
        assertTrue(out.stream().anyMatch(l -> l.matches("hal joined @Team .")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.matches("hal joined @Zone\\.Zone .Channel")), out.toString());
        assertFalse(out.contains("gil <- Dhal"));
    }

    @Test
    void aPlayerWhoStaysAwayLeavesTheGameAndItsZone() {
        Game.play("ida", "jon");
        List<String> out = Game.run("drop jon", "wait 10000", "ida @World Channel: LZone 1", "ida @World Channel: LZone 2");
        assertEquals(1, Collections.frequency(out, "ida <- Djon"));
        assertFalse(out.contains("ida <- Njon"), out.toString());
    }
}

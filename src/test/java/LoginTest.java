import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LoginTest {
    @Test
    void twoPlayersRegisterIntoAWaitingRoom() {
        List<String> out = Game.run("login ann", "login ben", "ann REGISTER ann pw", "ben REGISTER ben pw");
        assertEquals(List.of("ann <- ACK", "ann joined @Waiting Room #0", "ben <- ACK", "ben joined @Waiting Room #0"), out);
    }

    @Test
    void aTakenNameOrAWrongPasswordEndsTheSession() {
        // REGISTER onlyname carries no password and draws neither ACK nor a disconnect. The
        // password is everything after the name, here "my pw" with its space, so "LOGIN lee my" is
        // refused and "LOGIN lee my pw" is accepted.
        List<String> out = Game.run("login lee", "lee REGISTER onlyname", "lee REGISTER lee my pw", "logout lee", "login lee",
                "lee REGISTER lee x", "login lee", "lee LOGIN lee my", "login lee", "lee LOGIN lee my pw", "logout lee");
        assertEquals(List.of("lee <- ACK", "lee disconnected", "lee disconnected", "lee <- ACK"),
                out.stream().filter(l -> l.matches("lee (<-|disconnected).*")).toList());
    }
}

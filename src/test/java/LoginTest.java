import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LoginTest {
    @Test
    void twoPlayersRegisterIntoAWaitingRoom() {
        List<String> out = Game.run("login ann", "login ben", "ann REGISTER ann pw", "ben REGISTER ben pw");
        assertEquals(List.of("ann <- ACK", "ann joined @Waiting Room #0", "ben <- ACK", "ben joined @Waiting Room #0"), out);
    }
}

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClientChannelTest {
    @Test
    void createJoinChatDeleteAndCreateAgain() {
        Game.play("cat", "dan");
        List<String> out = Game.run("cat CCroom", "dan CJCCM.room", "dan @CCM.room: Chey", "cat CDroom", "cat CDnever",
                "cat CCroom");
        assertEquals(List.of("cat joined @CCM.room", "dan joined @CCM.room", "cat <- @CCM.room: C\\u0003danhey",
                "dan <- @CCM.room: C\\u0003danhey", "cat left @CCM.room", "dan left @CCM.room", "cat joined @CCM.room"), out);
    }

    @Test
    void periodicRunDeletesEmptyChannelsSoTheirNamesCanBeUsedAgain() {
        Game.play("eve", "fay");
        List<String> out = Game.run("eve CCa", "eve CCb", "logout eve", "wait 10000", "fay CCa", "fay CCb", "wait 20000");
        assertEquals(List.of("fay <- Deve", "fay joined @CCM.a", "fay joined @CCM.b"), out.subList(out.size() - 3, out.size()));
    }
}

/*
 * Fixes the text layout of the packets PandaCommander composes and checks that building a packet
 * step by step gives the same text as the composer that takes everything in one call.
 */
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PandaCommanderTest {
    @Test
    void packetLayouts() {
        // A function packet is its type char, the length-prefixed name and function, and then the
        // argument count, which is zero here.
        assertEquals("\1\1n\1f\0", PandaCommander.ComposeFunctionPacketWithoutArgs("n", "f"));
        // In a store packet the length-prefixed store name comes after the type char and before
        // the name and function.
        assertEquals("\4\1s\1n\1f\0", PandaCommander.ComposeStorePacketWithoutArgs("n", "f", "s"));
        // Worked example: type 1, then \2ab and \2go, then the count 2, then each argument as its
        // type, length and value. That gives \1\1x for the string and \3\3 1.5 for the float,
        // since \003 is followed by the text 1.5.
        assertEquals("\1\2ab\2go\2\1\1x\3\0031.5",
                PandaCommander.ComposeFunctionPacketWithArgs("ab", "go", (short) 2, new short[]{1, 3}, new String[]{"x", "1.5"}));
        assertEquals("\4\2st\1n\1f\1\2\0017",
                PandaCommander.ComposeStorePacketWithArgs("n", "f", (short) 1, new short[]{2}, new String[]{"7"}, "st"));
        // The char after the packet type differs between the two load packets: \6 here with
        // LOAD_MODEL and \2 in the animation packet.
        assertEquals("\2\6\1m\5p.egg", PandaCommander.ComposeLoadPacket("m", "p.egg", PandaCommander.LOAD_MODEL));
        assertEquals("\2\2\1m\1p\4walk", PandaCommander.ComposeAnimLoadPacket("m", "p", "walk"));
        // The boolean becomes a single flag char, \1 for true and \0 for false, placed before the
        // length-prefixed name.
        assertEquals("\3\1\1n", PandaCommander.ComposeDeletePacket("n", true));
        assertEquals("\3\0\1n", PandaCommander.ComposeDeletePacket("n", false));
    }

    @Test
    void builtPacketsMatchComposedOnes() {
        PandaCommander c = new PandaCommander();
        c.StartFunctionPacket("ab", "go");
        // VAR_STRING and VAR_FLOAT have to produce the type codes 1 and 3 that the composed call
        // is given.
        c.PrepareArg(PandaCommander.VAR_STRING, "x");
        c.PrepareArg(PandaCommander.VAR_FLOAT, "1.5");
        assertEquals(PandaCommander.ComposeFunctionPacketWithArgs("ab", "go", (short) 2, new short[]{1, 3},
                new String[]{"x", "1.5"}), c.EndFunctionPacket());
        // EndStorePacket runs on the same builder straight after EndFunctionPacket with nothing
        // started again. The match shows that ending a packet keeps the started name, the function
        // and the prepared arguments.
        assertEquals(PandaCommander.ComposeStorePacketWithArgs("ab", "go", (short) 2, new short[]{1, 3},
                new String[]{"x", "1.5"}, "st"), c.EndStorePacket("st"));
    }
}

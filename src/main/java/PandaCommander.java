/*
 * Builds Panda3D command packets as strings of chars. The first char is the packet type, and every
 * name, function, path or argument is written as one char holding its length, followed by its
 * text. Static methods build function, store, load and delete packets in one call. An instance
 * builds a function or store packet in steps: StartFunctionPacket sets the target and clears the
 * arguments, PrepareArg appends each argument, and EndFunctionPacket or EndStorePacket wraps the
 * result.
 */
import java.io.Serializable;

// This class is used for easing the generation of Panda3D function packets

// It also handles the forming of the "3" type, delete, packets

public class PandaCommander implements Serializable
{
    private static final long serialVersionUID = 1L;

private String target;
    private String payload;
    private int argCount = 0;

    /**
     * Argument type codes, written before each argument's length and text.
     */
    public static final short VAR_STRING = 1;
    public static final short VAR_INT = 2;
    public static final short VAR_FLOAT = 3;

    //this is really for handles
    public static final short VAR_NODEPATH = 4;

    /**
     * Load type codes, written as the second char of a load packet.
     */
    public static final short LOAD_ACTOR = 1;
    public static final short LOAD_ANIMATION = 2; //this one should never be used in this way
    public static final short LOAD_SOUND = 3;
    public static final short LOAD_TEXTURE = 4;
    public static final short LOAD_PARTICLE = 5;
    public static final short LOAD_MODEL = 6;

    /**
     * Packet type codes; StringBuilder.append(char) writes each as a single char, not as digits.
     */
    private static final char PACKET_FUNCTION = 1;
    private static final char PACKET_LOAD = 2;
    private static final char PACKET_DELETE = 3;
    private static final char PACKET_STORE = 4;

    /*===============================================*/
    //  START OF CODE
    /*===============================================*/

    PandaCommander()
    {
    }

    // returns the temp string with the arg added to it
    private static String AddArgTo(String payload, short argType, String arg)
    {
        // Writes one argument as type char, length char, then text; for example, type VAR_INT with
        // "42" appends chars 2, 2, '4', '2'.
        return payload + (char)argType + (char)arg.length() + arg;
    }

    public static String ComposeFunctionPacketWithoutArgs(String name, String func)
    {
        // Zero arguments are still written as a count char of 0, so ("a", "go") gives chars 1, 1,
        // 'a', 2, 'g', 'o', 0.
        String payload = new StringBuilder().append((char)name.length()).append(name).append((char)func.length()).append(func).append((char)0).toString();
        return new StringBuilder().append(PACKET_FUNCTION).append(payload).toString();
    }

    public static String ComposeStorePacketWithoutArgs(String name, String func, String storeName)
    {
        String payload = new StringBuilder().append((char)name.length()).append(name).append((char)func.length()).append(func).append((char)0).toString();
        // Store packets put the store name, length first, between the type char and the usual
        // function body.
        return new StringBuilder().append(PACKET_STORE).append((char)storeName.length()).append(storeName).append(payload).toString();
    }

    public static String ComposeFunctionPacketWithArgs(String name, String func, short numArgs, short[] argTypes, String[] args)
    {
        // numArgs is written as the count, and argTypes and args must each hold at least numArgs
        // entries.
        String payload = new StringBuilder().append((char)name.length()).append(name).append((char)func.length()).append(func).append((char)numArgs).toString();

        for(short i = 0; i < numArgs; ++i)
        {
            payload = PandaCommander.AddArgTo(payload, argTypes[i], args[i]);
        }
        return new StringBuilder().append(PACKET_FUNCTION).append(payload).toString();
    }

    public static String ComposeStorePacketWithArgs(String name, String func, short numArgs, short[] argTypes, String[] args, String storeName)
    {
        String payload = new StringBuilder().append((char)name.length()).append(name).append((char)func.length()).append(func).append((char)numArgs).toString();

        for(short i = 0; i < numArgs; ++i)
        {
            payload = PandaCommander.AddArgTo(payload, argTypes[i], args[i]);
        }
        return new StringBuilder().append(PACKET_STORE).append((char)storeName.length()).append(storeName).append(payload).toString();
    }

    public void StartFunctionPacket(String name, String func)
    {
        target = new StringBuilder().append((char)name.length()).append(name).append((char)func.length()).append(func).toString();
        // Resets the arguments so one instance can build another packet; PrepareArg needs this to
        // have run first.
        payload = new String();
        argCount = 0;
    }

    public void PrepareArg(short argType, String arg)
    {
        payload = PandaCommander.AddArgTo(payload, argType, arg);
        ++argCount;
    }

    public String EndFunctionPacket()
    {
        // Does not reset state, so the same build can be finished as both a function packet and a
        // store packet.
        return new StringBuilder().append(PACKET_FUNCTION).append(target).append((char)argCount).append(payload).toString();
    }

    public String EndStorePacket(String storeName)
    {
        return new StringBuilder().append(PACKET_STORE).append((char)storeName.length()).append(storeName).append(target).append((char)argCount).append(payload).toString();
    }

    public static String ComposeLoadPacket(String name, String path, short loadType)
    {
        return new StringBuilder().append(PACKET_LOAD).append((char)loadType).append((char)name.length()).append(name).append((char)path.length()).append(path).toString();
    }

    public static String ComposeAnimLoadPacket(String name, String path, String anim)
    {
        // An animation load is a LOAD_ANIMATION load packet with the animation name, length first,
        // appended.
        return new StringBuilder().append(ComposeLoadPacket(name, path, LOAD_ANIMATION)).append((char)anim.length()).append(anim).toString();
    }

    public static String ComposeDeletePacket(String name, boolean isNodePath)
    {
        // The flag char is 1 for a node path and 0 otherwise.
        int b = 0;
        if(isNodePath)
        {
            b = 1;
        }
        return new StringBuilder().append(PACKET_DELETE).append((char)b).append((char)name.length()).append(name).toString();
    }
}

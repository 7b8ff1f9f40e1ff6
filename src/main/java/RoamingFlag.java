import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.Task;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * An object representing an in-game flag that players can pick up. Flags are
 * associated with a client channel in order to communicate state changes. 
 *
 */
public class RoamingFlag
        implements Serializable, Task, ZonedObject {
    private static final long serialVersionUID = 1L;

    /**
     * The character set used to display messages.
     */
    public static final String MESSAGE_CHARSET = "UTF-8";
    private ManagedReference<Channel> comms;
    private boolean inField = false;
    private boolean held = false;
    private String name;
    private int team = 0;
    private int pickSaver = 0;
    private int captured = 0;
    private String heldBy;
    private String fieldX = "0";
    private String fieldY = "0";
    private String fieldZ = "0";
    private String baseX = "0";
    private String baseY = "0";
    private String baseZ = "0";

    /**
     * Constructs a RoamingFlag object. This is called after determination of
     * game coordinates, settings, etc, and sent to a Zone before it is
     * displayed.
     * 
     * @param t The team number this flag is assigned to.
     * @param chan A reference to the World communication channel, where this
     * Flag will broadcast its state changes.
     * @param x The desired initial x-position of the flag. This is where it
     * will respawn, and where players must carry it back to score.
     * @param y The desired initial y-position of the flag.
     * @param z The desired initial z-position of the flag.
     */
    RoamingFlag(int t, ManagedReference<Channel> chan, float x, float y, float z) {
        team = t;

        // name objects by team
        name = "flag" + Integer.toString(team);
        comms = chan;
        baseX = Float.toString(x);
        baseY = Float.toString(y);
        baseZ = Float.toString(z);
    }

    public int getTeam() {
        return team;
    }

    public boolean isHeld() {
        return held;
    }

    public boolean isInField() {
        return inField;
    }

    // The methods below change the state of the flag when the current state
    // allows it, and broadcast the change on the world channel so that the
    // game clients are updated. They return whether the action took place.
    protected boolean grab(RoamingPlayer p) {
        if (p.getTeam() != team && !held) {
            pickSaver++;
            held = true;
            inField = false;

            // save who has picked this flag up
            heldBy = p.logVal.getName();

            comms.get().send(null,
                    encodeString(
                    PandaCommander.ComposeFunctionPacketWithArgs(name, "grab",
                    (short) 1, new short[]{PandaCommander.VAR_NODEPATH},
                    new String[]{p.logVal.getName()})));
            return true;
        }
        return false;
    }

    protected boolean drop(float x, float y, float z) {
        if (!inField && held) {
            held = false;
            inField = true;

            // reset the name of the lastPlayer to null
            heldBy = null;

            fieldX = Float.toString(x);
            fieldY = Float.toString(y);
            fieldZ = Float.toString(z);

            comms.get().send(null,
                    encodeString(PandaCommander.ComposeFunctionPacketWithArgs(name, "drop", (short) 1,
                    new short[]{PandaCommander.VAR_NODEPATH},
                    new String[]{"render"})));
            AppContext.getTaskManager().scheduleTask(this,
                    10 * 1000);
            return true;
        }
        return false;
    }

    protected boolean capture() {
        if (held && !inField) {
            held = false;

            // reset the name of the lastPlayer to null
            heldBy = null;

            captured++;
            // the pick ends here with no drop timer to count it down
            pickSaver--;
            comms.get().send(null, encodeString(
                    PandaCommander.ComposeFunctionPacketWithoutArgs(name, "capture")));
            return true;
        }
        return false;
    }

    protected boolean respawn() {
        if (!held && inField) {
            inField = false;
            comms.get().send(null, encodeString(PandaCommander.ComposeFunctionPacketWithoutArgs(name, "respawn")));
            return true;
        }
        return false;
    }

    public int getScore() {
        return captured;
    }

    @Override
    public void run() throws Exception {
        pickSaver--;
        if (pickSaver == 0) {
            respawn();
        }
    }

    /**
     * Encodes a string in a byte buffer.
     */
    protected static ByteBuffer encodeString(String s) {
        try {
            return ByteBuffer.wrap(s.getBytes(MESSAGE_CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new Error("Required character set " + MESSAGE_CHARSET
                    + " not found", e);
        }
    }

    public String lateArrivalUpdate() {
        if (held) {
            return PandaCommander.ComposeFunctionPacketWithArgs(name, "grab",
                    (short) 1, new short[]{PandaCommander.VAR_NODEPATH},
                    new String[]{heldBy});
        } else if (inField) {
            return PandaCommander.ComposeFunctionPacketWithArgs(name, "setPos",
                    (short) 3,
                    new short[]{PandaCommander.VAR_FLOAT, PandaCommander.VAR_FLOAT, PandaCommander.VAR_FLOAT},
                    new String[]{fieldX, fieldY, fieldZ});
        }
        return null;
    }

    @Override
    public ByteBuffer[] onZoneJoin(ZonedObject zo) {
        ByteBuffer zone = encodeString(PandaCommander.ComposeStorePacketWithArgs("FlagCreator", "createFlag", (short) 5,
                new short[]{PandaCommander.VAR_INT, PandaCommander.VAR_FLOAT, PandaCommander.VAR_FLOAT, PandaCommander.VAR_FLOAT,
                        PandaCommander.VAR_NODEPATH},
                new String[]{Integer.toString(team), baseX, baseY, baseZ, "render"}, name));

        if (held) {
            return new ByteBuffer[]{zone,
                        encodeString(PandaCommander.ComposeFunctionPacketWithArgs(name, "grab",
                        (short) 1, new short[]{PandaCommander.VAR_NODEPATH},
                        new String[]{heldBy}))};
        } else if (inField) {
            return new ByteBuffer[]{zone,
                        encodeString(PandaCommander.ComposeFunctionPacketWithArgs(name, "setPos",
                        (short) 3,
                        new short[]{PandaCommander.VAR_FLOAT, PandaCommander.VAR_FLOAT, PandaCommander.VAR_FLOAT},
                        new String[]{fieldX, fieldY, fieldZ}))};
        } else {
            return new ByteBuffer[]{zone};
        }
    }

    @Override
    public ByteBuffer[] onZoneLeave(ZonedObject zo) {
        return new ByteBuffer[]{encodeString(PandaCommander.ComposeDeletePacket(name, true))};
    }

    @Override
    public boolean receiveZoneMsg(Channel channel, ClientSession sender, String msg) {
        // This method exists because RoamingFlag implements ZonedObject, but
        // as a flag is not a player, we simply do nothing here.
        return false;
    }
}

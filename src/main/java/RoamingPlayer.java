import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.ClientSessionListener;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.Delivery;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.NameNotBoundException;
import com.sun.sgs.app.ObjectNotFoundException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a person playing a RoamingServer game.
 * 
 * This is where a player parses the messages it receives from its client.
 * Until the player has logged in, messages go to its LoginValidation.
 * Once in a game, messages are first offered to the PandaListener; if it does
 * not handle them, messages starting with 'C' are treated as client channel
 * commands.
 * 
 */
public class RoamingPlayer implements ZonedPlayer, ClientSessionListener, Serializable {

    private static final long serialVersionUID = 1L;

    /** The logger for this class. */
    private static final Logger logger =
            Logger.getLogger(RoamingPlayer.class.getName());
    /**
     * The character set used to display messages.
     */
    public static final String MESSAGE_CHARSET = "UTF-8";
    protected static final String PLAYER_BIND_PREFIX = "Player.";
    // The session currently associated with this player.
    private ManagedReference<ClientSession> currentSessionRef = null;
    // The GameWorld this player is in
    private ManagedReference<RoamingWorld> worldRef = null;
    // This player's X position in the game world
    public float x;
    // This player's Y position in the game world
    public float y;
    // This player's Z position in the game world
    public float z;
    // This player's heading in the game world
    public float h;
    private String lastZone = "";
    // The player's name
    private String name;
    // The team this player has been assigned to
    private int team;
    // The player's account info, also keeps track of login status
    protected LoginValidation logVal = new LoginValidation();
    // A listener used to parse messages specific to this particular game type
    private PandaListener pl = new PandaListener();
    // Whether this player has actually joined a game world and started playing.
    // It will be false during login and choosing a world.
    private boolean inGame = false;
    // A reference to the object that represents this Player in its Disconnected state.
    private ManagedReference<DisconnectedTimeout> dct = null;

    /**
     * Essentially just gets some stuff out of the way that is necessary every
     * time a player logs in or out.
     * 
     * @param session A pointer to the session being logged in.
     * 
     * @return The Player object owned by this session.
     */
    public static RoamingPlayer loggedIn(ClientSession session) {
        // Create the binding name.
        String playerBinding = PLAYER_BIND_PREFIX + session.getName();
        DataManager dataMgr = AppContext.getDataManager();
        // Fetch the player object from the data store, or create a new one
        // so that setSession() always has a player to work on
        RoamingPlayer player;
        try {
            player = (RoamingPlayer) dataMgr.getBinding(playerBinding);
        } catch (NameNotBoundException ex) {
            player = new RoamingPlayer(playerBinding);
            logger.log(Level.INFO, "New player created: {0}",
                    player);
            dataMgr.setBinding(playerBinding, player);
        }

        /*
         * Inform the player that we logged in.
         */
        player.setSession(session);

        return player;
    }

    /**
     * Begins a player's passage through a new game.
     * 
     * @param world The world to join.
     */
    protected void startNewGame(RoamingWorld world) {
        this.getSession().send(encodeString("START"));
        this.enter(world);
        inGame = true;
    }

    /**
     * Tells a newly assigned player everything about itself.
     */
    private void finishLogin() {
        // Send an acknowledment of the login
        this.getSession().send(encodeString("ACK"));
        // Check if this player is reconnecting
        if (getDCT() != null && !getDCT().isExpired() && getDCT().getWorld() != null) {
            getDCT().cancelTimeout();
            // Start the player up, using the old session to transfer
            // the old player properties to the new one
            this.getSession().send(encodeString("START"));
            this.setWorld(getDCT().getWorld());
            worldRef.get().DisconnectedReconnect(this);
            inGame = true;

            // Bring the player up to speed with the world it just joined
            this.getSession().send(encodeString("LX" + Float.toString(x)));
            this.getSession().send(encodeString("LY" + Float.toString(y)));
            this.getSession().send(encodeString("LZ" + Float.toString(z)));
            this.getSession().send(encodeString("LH" + Float.toString(h)));
        } else {
            team = 0;
            // Locate a world to put this player into
            WaitingRoomManager w = WaitingRoomManager.getWaitingRoomManager();
            while (!w.getRoom().addPlayer(this)) {
                // keep trying until a waiting room accepts the player
            }
        }
    }

    /**
     * Actually joins this player to the game that it chooses to join, and
     * stores a reference to that world.
     *
     * @param world The world this player is joining. This may be a RoamingWorld,
     * or a subclass there of.
     */
    private void enter(RoamingWorld world) {
        logger.log(Level.INFO, "{0} enters {1}",
                new Object[]{this, world});

        world.addPlayer(this);

        setWorld(world);
    }

    /**
     * An interface for sending a message to this player from an external source.
     */
    public void relaySend(String msg) {
        if (this.getSession() != null) {
            this.getSession().send(encodeString(msg));
        }
    }

    /**
     * Handles the actual storage of playing session data in the Player object.
     *
     * @param world The newly set GameWorld that we're in.
     */
    private void setWorld(RoamingWorld world) {
        DataManager dataManager = AppContext.getDataManager();
        dataManager.markForUpdate(this);
        if (world == null) {
            worldRef = null;
            return;
        }
        worldRef = dataManager.createReference(world);
    }

    /**
     * Create a Player.
     *
     * @param name The name of this player.
     */
    public RoamingPlayer(String name) {
        AppContext.getDataManager().markForUpdate(this);
        this.name = name;
        x = 1;
        y = 1;
        z = 0;
        h = 0;
    }

    /**
     * Event callback that occurs when this player receives a message from
     * the client.
     * 
     * @param message The message sent by the client.
     */
    public void receivedMessage(ByteBuffer message) {
        String command = decodeString(message);
        logger.log(Level.INFO, "{0} received command: {1}",
                new Object[]{this, command});
        if (!logVal.isLoggedIn()) {
            logVal.parseMessage(command);
            if (logVal.needsDisconnected()) {
                logVal.logout();
                // Destroy this session
                AppContext.getDataManager().removeObject(getSession());
                setSession(null);
            } else if (logVal.isLoggedIn()) {
                finishLogin();
            }
        } else if (inGame && !command.isEmpty()) {
            // Have our Panda game message parser handle possible game messages
            if (pl.ParseMessage(this, this.getClass(), command)) {
                // the call returned true, so the Panda-game specific parser
                // performed a task and we don't want to do anything else
                return;
            } else if (command.charAt(0) == 'C' && command.length() > 1) {
                doChannelCommand(command.substring(1));
            }
        }
    }

    // Handles client channel commands: C creates, D deletes, J joins
    private void doChannelCommand(String command) {
        if (command.charAt(0) == 'C') {
            // Attempt to create a client channel with name channel[1...]
            // channel substring gets rid of the command character that
            // designates the following string as the name of a channel
            createClientChannel(command.substring(1));
        } else if (command.charAt(0) == 'D') {
            // Attempt to delete a client channel
            ClientChannelManager.getClientChannelManager().deleteChannel(command.substring(1));
        } else if (command.charAt(0) == 'J') {
            ClientChannelManager.getClientChannelManager().joinChannel(
                    this.getSession(), command.substring(1));
        }
    }

    // Creates a client channel owned by this player's session
    private void createClientChannel(String name) {
        ClientChannelManager.getClientChannelManager().createChannel(
                this.getSession(), name, new RoamingChannelListener(false), Delivery.RELIABLE);
    }

    /**
     * Exposes logging mechanisms to the parsers.
     */
    public void logThis(String s) {
        logger.log(Level.INFO, s);
    }

    /**
     * @see com.sun.sgs.app.ClientSessionListener#disconnected
     *
     * @param graceful Whether this disconnect was graceful. A graceful
     * disconnect removes the player at once; otherwise a timeout is started.
     */
    public void disconnected(boolean graceful) {
        inGame = false;
        logVal.logout();
        WaitingRoomManager.getWaitingRoomManager().removePlayer(this);

        try {
            dct = AppContext.getDataManager().createReference(
                    this.getWorld().removePlayer(this, graceful));
        } catch (NullPointerException e) {
            dct = null;
        }
        /*
         * Clear the session reference.
         */
        setSession(null);

        logger.log(Level.INFO, "Disconnected: {0}", this);
    }

    /**
     * Sets the player name. Marks this object for update.
     *
     * @param name the new player name, may be {@code null}
     */
    protected void setName(String name) {
        AppContext.getDataManager().markForUpdate(this);
        this.name = name;
    }

    /**
     * Returns the player name.
     *
     * @return the player name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the current client session, if one exists.
     *
     * @return The session, or {@code null} if there is none.
     */
    @Override
    public ClientSession getSession() {
        if (currentSessionRef == null) {
            return null;
        }
        return currentSessionRef.get();
    }

    /**
     * Returns the GameWorld this player is playing in.
     *
     * @return The game is which this player is playing.
     */
    private RoamingWorld getWorld() {
        if (worldRef == null) {
            return null;
        }
        return worldRef.get();
    }

    private DisconnectedTimeout getDCT() {
        if (dct == null) {
            return null;
        }
        try {
            return dct.get();
        } catch (ObjectNotFoundException e) {
            return null;
        }
    }

    /**
     * Handles the actual storage of session login data in the Player object.
     *
     * @param session The newly logged in session.
     */
    protected void setSession(ClientSession session) {
        DataManager dataMgr = AppContext.getDataManager();
        dataMgr.markForUpdate(this);
        if (session != null) {
            currentSessionRef = dataMgr.createReference(session); //It assumes you are referencing a ManagedObject
        } else {
            currentSessionRef = null;
        }
        logger.log(Level.INFO, "Set session for {0} to {1}",
                new Object[]{this, session});
    }

    /**
     * Returns a {@code String} representation of this player.
     *
     * @return a {@code String} representation of this player
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(getName());
        buf.append('@');
        if (getSession() == null) {
            buf.append("null");
        } else {
            buf.append(currentSessionRef.getId());
        }
        return buf.toString();
    }

    /**
     * Sets the team this player has been assigned to.
     *
     * @param team The number identifying the team.
     */
    protected void setTeam(int team) {
        this.team = team;
    }

    /**
     * Returns the team this player is assigned to.
     *
     * @return The team number.
     */
    public int getTeam() {
        return this.team;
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

    /**
     * Decodes a string from a byte buffer.
     */
    protected static String decodeString(ByteBuffer message) {
        try {
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            return new String(bytes, MESSAGE_CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new Error("Required character set " + MESSAGE_CHARSET
                    + " not found", e);
        }
    }

    @Override
    public ByteBuffer[] onZoneJoin(ZonedObject zo) {
        PandaCommander lieutenant = new PandaCommander();
        ByteBuffer[] cmds = new ByteBuffer[3];
        cmds[0] = encodeString("N" + logVal.getName());
        lieutenant.StartFunctionPacket(logVal.getName(), "setPos");

        lieutenant.PrepareArg(PandaCommander.VAR_FLOAT, Float.toString(x));
        lieutenant.PrepareArg(PandaCommander.VAR_FLOAT, Float.toString(y));
        lieutenant.PrepareArg(PandaCommander.VAR_FLOAT, Float.toString(z));

        cmds[1] = encodeString(lieutenant.EndFunctionPacket());

        lieutenant.StartFunctionPacket(logVal.getName(), "setH");
        lieutenant.PrepareArg(PandaCommander.VAR_FLOAT, Float.toString(h));
        cmds[2] = encodeString(lieutenant.EndFunctionPacket());
        return cmds;
    }

    @Override
    public ByteBuffer[] onZoneLeave(ZonedObject zo) {
        ByteBuffer[] cmds = new ByteBuffer[1];
        cmds[0] = encodeString("D" + logVal.getName());
        return cmds;
    }

    @Override
    public boolean receiveZoneMsg(Channel channel, ClientSession sender, String msg) {
        // If this is coming from my client.
        if (sender.equals(this.getSession())) {
            if (msg.charAt(0) == 'X') {
                x = Float.valueOf(msg.substring(1));
            } else if (msg.charAt(0) == 'Y') {
                y = Float.valueOf(msg.substring(1));
            } else if (msg.charAt(0) == 'Z') {
                z = Float.valueOf(msg.substring(1));
            } else if (msg.charAt(0) == 'H') {
                h = Float.valueOf(msg.substring(1));
            }
            // Do not forward
            return true;
        } else {
            // Send the message to the player, prefixed with the name of the
            // sender
            this.relaySend("O" + (char) sender.getName().length() + sender.getName()
                    + msg);
            return false;
        }
    }

    public void setLastZone(String lz) {
        lastZone = lz;
    }

    public String getLastZone() {
        return lastZone;
    }
}

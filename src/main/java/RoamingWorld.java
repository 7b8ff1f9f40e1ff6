import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ChannelListener;
import com.sun.sgs.app.ChannelManager;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.Delivery;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The game world for RoamingServer.
 * 
 */
public class RoamingWorld implements Serializable, ManagedObject, ChannelListener {

    private static final long serialVersionUID = 1L;

    /** The logger for this class. */
    private static final Logger logger =
            Logger.getLogger(RoamingWorld.class.getName());
    /**
     * The character set used to display messages.
     */
    public static final String MESSAGE_CHARSET = "UTF-8";
    // The players in this world.
    private final Set<ManagedReference<RoamingPlayer>> players =
            new HashSet<ManagedReference<RoamingPlayer>>();
    // References to the world channel and the two team channels.
    protected ManagedReference<Channel> channelRef;
    protected ManagedReference<Channel> team1ChannelRef;
    protected ManagedReference<Channel> team2ChannelRef;
    // Counters for players to balance the teams.
    private int team1Count = 0;
    private int team2Count = 0;
    /**
     * References to the flags.
     */
    private ArrayList<ManagedReference<RoamingFlag>> flags = new ArrayList<ManagedReference<RoamingFlag>>();
    /**
     * References to the zone manager.
     */
    private ManagedReference<ZoneManager> zoning;

    /**
     * Create a RoamingWorld object.
     */
    RoamingWorld() {
        DataManager dataManager = AppContext.getDataManager();
        dataManager.markForUpdate(this);
        //create a received channel to receive communication events from players
        ChannelManager channelMgr = AppContext.getChannelManager();
        Channel c1 = channelMgr.createChannel("World Channel", this, Delivery.RELIABLE);
        Channel c2 = channelMgr.createChannel("Team 1", new RoamingChannelListener(true), Delivery.RELIABLE);
        Channel c3 = channelMgr.createChannel("Team 2", new RoamingChannelListener(true), Delivery.RELIABLE);
        //set channelRef to a reference to this GameWorld's channel (so they can access this channel in other methods)
        channelRef = dataManager.createReference(c1);
        team1ChannelRef = dataManager.createReference(c2);
        team2ChannelRef = dataManager.createReference(c3);

        flags.add(dataManager.createReference(new RoamingFlag(1, channelRef, -104, 1, 0)));
        flags.add(dataManager.createReference(new RoamingFlag(2, channelRef, -113, 15, 0)));
        ZoneManager z = new ZoneManager();
        Integer i = 0;
        for (i = 0; i < 4; i++) {
            z.newZone("Zone " + i.toString());
        }
        // link each zone with the next one in both directions
        i = 0;
        while (i < 3) {
            z.showZoneTwoWay("Zone " + i.toString(), "Zone " + Integer.toString(i = i + 1));
        }
        z.addObjectToZone("Zone 0", flags.get(0).get());
        z.addObjectToZone("Zone 3", flags.get(1).get());
        zoning = dataManager.createReference(z);
    }

    /**
     * Performs a flag action. The string is still encoded in a special format.
     * It is assumed the first character is the team the flag belongs to and the
     * second is the action to perform on the flag.
     * 
     * @param p The player performing the action.
     * @param act The action string.
     */
    protected void doFlagAction(RoamingPlayer p, String act) {
        if (act.charAt(1) == 'G') {
            flags.get(Integer.parseInt(act.substring(0, 1)) - 1).get().grab(p);
        } else if (act.charAt(1) == 'D') {
            String[] splits = act.split(Character.toString((char) 0));
            flags.get(Integer.parseInt(act.substring(0, 1)) - 1).get().drop(Float.valueOf(splits[1]),
                    Float.valueOf(splits[2]), Float.valueOf(splits[3]));
        } else if (act.charAt(1) == 'C') {
            flags.get(Integer.parseInt(act.substring(0, 1)) - 1).get().capture();
        } else if (act.charAt(1) == 'R') {
            flags.get(Integer.parseInt(act.substring(0, 1)) - 1).get().respawn();
        }
    }

    /**
     * Add a player to this world. Marks this object for update.
     * Handles all interconnection of player objects here, as well as assigning
     * the player a Team.
     *
     * @param player The player to add.
     */
    public boolean addPlayer(RoamingPlayer player) {
        DataManager dataManager = AppContext.getDataManager();
        dataManager.markForUpdate(this);
        if (team1Count <= team2Count
                && (team1Count != team2Count
                || flags.get(1).get().getScore() <= flags.get(0).get().getScore())) {
            // add the player to team 1
            player.relaySend("T1");
            player.setTeam(1);
            team1Count++;

            team1ChannelRef.get().join(player.getSession());
            
            // Inform the player of the position on the courty it will begin
            player.x = -101;
            player.y = 1;
            player.z = 0;
            player.relaySend(PandaCommander.ComposeFunctionPacketWithArgs(
                    player.logVal.getName(), "setPos", (short) 3,
                    new short[]{PandaCommander.VAR_FLOAT, PandaCommander.VAR_FLOAT, PandaCommander.VAR_FLOAT},
                    new String[]{"-101", "1", "0"}));
            zoning.get().addPlayerToZone("Zone 0", player);
            player.setLastZone("Zone 0");
        } else {
            // add the player to team 2
            player.relaySend("T2");
            player.setTeam(2);
            team2Count++;

            team2ChannelRef.get().join(player.getSession());
            // Inform the player of the player's position on the courty
            player.x = -110;
            player.y = 15;
            player.z = 0;
            player.relaySend(PandaCommander.ComposeFunctionPacketWithArgs(
                    player.logVal.getName(), "setPos", (short) 3,
                    new short[]{PandaCommander.VAR_FLOAT, PandaCommander.VAR_FLOAT, PandaCommander.VAR_FLOAT},
                    new String[]{"-110", "15", "0"}));
            zoning.get().addPlayerToZone("Zone 3", player);
            player.setLastZone("Zone 3");
        }

        logger.log(Level.INFO, "{0} enters {1}",
                new Object[]{player, this});
        //add the player to the game channel
        channelRef.get().join(player.getSession());
        //create a managed reference for this player
        ManagedReference<RoamingPlayer> ref =
                dataManager.createReference(player);
        //add the newly created managed reference of this player to our player Set
        return players.add(ref);
    }

    /**
     * Called when a disconnected player reconnects to this world.
     * 
     * @param p The player that is reconnecting.
     */
    protected void DisconnectedReconnect(RoamingPlayer p) {
        channelRef.get().join(p.getSession());
        if (p.getTeam() == 1) {
            team1ChannelRef.get().join(p.getSession());
        } else {
            team2ChannelRef.get().join(p.getSession());
        }
        // back into its last zone, seeing it as on entering
        zoning.get().removePlayerFromZone(p.getLastZone(), p);
        zoning.get().addPlayerToZone(p.getLastZone(), p);
    }

    /**
     * Remove a player from this world. Marks this object for update.
     *
     * @param player The player to remove.
     * @param logout Whether the player is logging out or simply disconnecting.
     */
    public DisconnectedTimeout removePlayer(RoamingPlayer player, boolean logout) {
        if (logout) {
            finishRemovePlayer(player);
            return null;
        }
        return new DisconnectedTimeout(this, player, 10 * 1000);
    }

    /**
     * Finish the removal of a player from the game, either right away on
     * logout or after a disconnect timeout.
     * 
     * @param player The player to remove.
     */
    protected void finishRemovePlayer(RoamingPlayer player) {
        //remove the player from this world
        if (player.getTeam() == 1) {
            team1Count--;
        } else {
            team2Count--;
        }

        player.setTeam(0);
        zoning.get().removePlayerFromZone(player.getLastZone(), player);
        logger.log(Level.INFO, "{0} leaves {1}",
                new Object[]{player, this});
        DataManager dataManager = AppContext.getDataManager();
        // as server is still storing this game world, we mark for update if other players remain in it
        if (team1Count + team2Count == 0) {
            dataManager.removeObject(this);
        } else {
            dataManager.markForUpdate(this);
        }

        List<RoamingPlayer> list = getPlayersExcluding(player);
        for (int i = 0; i < list.size(); i++) {
            list.get(i).relaySend("D" + player.logVal.getName());
        }
        //remove the player managed reference from the Set of managed player references
        players.remove(dataManager.createReference(player));
    }

    /**
     * Get the list of players for this world.
     *
     * @param player a player to exclude
     */
    private List<RoamingPlayer> getPlayersExcluding(RoamingPlayer player) {
        if (players.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<RoamingPlayer> otherPlayers =
                new ArrayList<RoamingPlayer>(players.size());
        for (ManagedReference<RoamingPlayer> playerRef : players) {
            RoamingPlayer other = playerRef.get();
            if (!player.equals(other)) {
                otherPlayers.add(other);
            }
        }
        return Collections.unmodifiableList(otherPlayers);
    }

    /**
     * Event callback that occurs when a client on this channel sends a 
     * message to the server.
     *
     * @param channel The channel on which the message was received.
     * @param sender The session representing the sender of the message.
     * @param message The message from the sender.
     */
    public void receivedMessage(Channel channel, ClientSession sender, ByteBuffer message) {
        String cmd = decodeString(message);
        if (cmd.charAt(0) == 'C') {
            //send this received message to everyone (including the sender)
            channel.send(sender, encodeString("C"
                    + (char) sender.getName().length() + sender.getName()
                    + cmd.substring(1)));
        } else if (cmd.charAt(0) == 'L') { // Player location change
            // Fetch the player
            RoamingPlayer  p = (RoamingPlayer) AppContext.getDataManager().getBinding(
                    RoamingPlayer.PLAYER_BIND_PREFIX + sender.getName());
            // Actually begin moving the  player
            zoning.get().movePlayerBetweenZones(p.getLastZone(),
                    cmd.substring(1), p);
            // Now that the player is moved, update the last zone.
            p.setLastZone(cmd.substring(1));
        } else if (cmd.charAt(0) == 'F') {
            doFlagAction((RoamingPlayer) AppContext.getDataManager().getBinding(
                    RoamingPlayer.PLAYER_BIND_PREFIX
                    + sender.getName()), cmd.substring(1));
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
}

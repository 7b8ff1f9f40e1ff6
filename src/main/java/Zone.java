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
import java.util.logging.Logger;

/**
 * This is a Zone, which holds a certain number of ZonedObjects.  These
 * can be used in many ways, and interact in very specific ways.  Each Zone
 * contains a list of ZonedObjects, and a list of ZonedObjects within their
 * vision, which is made of Zone references.
 * 
 *
 */
public class Zone implements ManagedObject, Serializable, ChannelListener
{

    private final static long serialVersionUID = 1L;
    private static final Logger logger =
            Logger.getLogger(Zone.class.getName());

    public static final String MESSAGE_CHARSET = "UTF-8";
    public static final String PREFIX = "Zone.";

    private int zoneID = -1;
    private final String zoneName;
    private final ArrayList<ManagedReference<ZonedPlayer>> zonePlayers;
    private final ArrayList<ManagedReference<ZonedObject>> zoneObjects;
    private final ArrayList<ManagedReference<Zone>> visibleZones;
    protected ManagedReference<Channel> channelRef = null;

    /**
     * Constructor.  Creates ArrayLists for ZonedPlayers and ZonedObjects, and adds itself
     * to the list of ManagedReference<Zone>s.
     *
     * @param zName Zone's name
     */
    public Zone(String zName)
    {
        this.zonePlayers = new ArrayList<ManagedReference<ZonedPlayer>>();
        this.zoneObjects = new ArrayList<ManagedReference<ZonedObject>>();
        this.visibleZones = new ArrayList<ManagedReference<Zone>>();
        zoneName = zName;

        DataManager dataManager = AppContext.getDataManager();
        ChannelManager channelMgr = AppContext.getChannelManager();
        // A zone named "Forest" gets the channel "Zone.ForestChannel". The zone itself listens, so
        // receivedMessage handles that channel's traffic.
        Channel zoneChannel = channelMgr.createChannel(PREFIX + zoneName + "Channel", this, Delivery.RELIABLE);
        channelRef = dataManager.createReference(zoneChannel);

        // Every zone sees itself. Entering with no previous zone therefore fires the join handler
        // here too, and receivedMessage has to skip itself when relaying.
        visibleZones.add(dataManager.createReference(this));
    }

    /**
     * This is the default received message method, which is to receive zoneToZone messages.
     * It creates the string message, checks if the message was passed along by ZonedObjects
     * inside the zone with the receiveZoneMsg(...) method, and if so fires that message to all
     * ManagedRef<Zone>s that are linked.  It should be noted that if a Zone is linked to more
     * Zone's than just the original, this method will be fired recursively for those Zones,
     * causing each linked Zone to check the Zones that are linked to it and so on.
     */
    public void receivedMessage(Channel channel, ClientSession sender, ByteBuffer message)
    {
        boolean repeater = false;

        // This consumes the buffer's remaining bytes, so the message can be decoded only once.
        String msg = decodeString(message);

        for(ManagedReference<ZonedObject> objectRef : zoneObjects)
        {
            // The call comes before the "||" so every object still gets the message after one has
            // already asked for a relay.
            repeater = (objectRef.get().receiveZoneMsg(channel, sender, msg)) || repeater;
        }

        for(ManagedReference<ZonedPlayer> playerRef : zonePlayers)
        {
            if(repeater)
            {
                // Once relaying is decided, the remaining players still receive the message, but
                // their return values no longer matter.
                playerRef.get().receiveZoneMsg(channel, sender, msg);
            }
            else
            {
                repeater = (playerRef.get().receiveZoneMsg(channel, sender, msg) || repeater);
            }
        }
        if(repeater)
        {
            // The relay reaches only zones listed here, one hop out. repeaterReceive never
            // forwards again.
            for(ManagedReference<Zone> zoneRef : visibleZones)
            {
                // This skips the self entry added in the constructor, so this zone does not
                // deliver the message twice.
                if(!zoneRef.get().equals(this))
                {
                    zoneRef.get().repeaterReceive(channel, sender, msg);
                }
            }
        }
    }

    /**
     * This is the repeating var of receivedMessage.  It acts similarly, except from what comes
     * directly from clientsessions.  It just fires the call, no chain reaction happens from here.
     */
    public void repeaterReceive(Channel channel, ClientSession sender, String msg)
    {
        // Return values are ignored here, which is what stops the chain after one hop.
        for(ManagedReference<ZonedObject> objectRef : zoneObjects)
        {
            objectRef.get().receiveZoneMsg(channel, sender, msg);
        }

        for(ManagedReference<ZonedPlayer> playerRef : zonePlayers)
        {
            playerRef.get().receiveZoneMsg(channel, sender, msg);
        }
    }

    /**
     * This method moves a ZonedPlayer from one Zone to another.  It detects collision between
     * the lastZone's visibleList and the Zone's, and if there are differences, runs the onZone
     * Player Join and Leave methods on their respective Zones so they know who to communicate
     * with.
     *
     * @param player Player to be moved
     * @param lastZone What will soon be the previous Zone, if the player was already in another
     *                 Zone, or it's null if it is the first.
     * @return Success of moving Player to this Zone.
     */
    protected boolean movePlayerHere(ZonedPlayer player, Zone lastZone)
    {
        // A player already here is rejected before anything is removed or announced.
        if(this.isPlayerInZone(player))
        {
        	return false;
        }

        if(lastZone != null)
        {
            // If the player is not listed in lastZone, nothing changes and no events fire.
            if(!lastZone.removePlayer(player))
            {
            	return false;
            }

            // Zones seen from lastZone but not from here lose the player. If lastZone sees {A, B}
            // and this zone sees {B, C}, A gets a leave event, C gets a join event, and B gets
            // neither.
            ArrayList<ManagedReference<Zone>> vision = lastZone.visionCollision(this.visibleZones);
            for(ManagedReference<Zone> zone : vision)
            {
                // The player is already removed from lastZone, so lastZone does not send the
                // player a leave about itself.
                zone.get().onZonePlayerLeave(player);
            }
            vision = this.visionCollision(lastZone.visibleZones);
            for(ManagedReference<Zone> zone : vision)
            {
                zone.get().onZonePlayerJoin(player);
            }
        }
        else
        {
            for(ManagedReference<Zone> zone : this.visibleZones)
            {
                zone.get().onZonePlayerJoin(player);
            }
        }

        // Adding only after the join events keeps the player from being sent a join about itself
        // by this zone's handler.
        this.addPlayer(player);

        return true;
    }

    /**
     * This method should be used to move ZonedObjects from one Zone to another.  Like movePlayerHere,
     * it compares Zone's visibility lists and fires the respective methods.
     *
     * @param zo Object to be moved.
     * @param lastZone Already visited Zone.
     */
    protected boolean moveObjectHere(ZonedObject zo, Zone lastZone)
    {
        if(this.isObjectInZone(zo))
        {
        	return false;
        }

        if(lastZone != null)
        {
            if(!lastZone.removeObject(zo))
            {
            	return false;
            }

            // Objects follow the same visibility rules as players: only zones gained or lost are
            // told.
            ArrayList<ManagedReference<Zone>> vision = lastZone.visionCollision(this.visibleZones);
            for(ManagedReference<Zone> zone : vision)
            {
                zone.get().onZoneObjectLeave(zo);
            }
            vision = this.visionCollision(lastZone.visibleZones);
            for(ManagedReference<Zone> zone : vision)
            {
                zone.get().onZoneObjectJoin(zo);
            }
        }
        else
        {
            for(ManagedReference<Zone> zone : this.visibleZones)
            {
                // This skips the self entry: addObject tells the players in this zone.
                if(!zone.get().equals(this))
                {
                    zone.get().onZoneObjectJoin(zo);
                }
            }
        }

        this.addObject(zo);

        return true;
    }

    protected boolean addObject(ZonedObject zo)
    {
        ManagedReference<ZonedObject> ref = AppContext.getDataManager().createReference(zo);
        // A duplicate returns false without telling anyone, so join data is sent at most once per
        // entry.
        if(!this.zoneObjects.contains(ref))
        {
            for(ManagedReference<ZonedPlayer> playerRef : zonePlayers)
            {
                // Every player in this zone is sent the object's join data for that player.
                zoneSend(playerRef.get().getSession(), zo.onZoneJoin(playerRef.get()));
            }
            return this.zoneObjects.add(ref);
        }
        else
        {
        	return false;
        }
    }

    protected boolean removeObject(ZonedObject zo)
    {
        ManagedReference<ZonedObject> ref = AppContext.getDataManager().createReference(zo);
        if(!this.zoneObjects.contains(ref))
        {
        	return false;
        }
        else
        {
        	return this.zoneObjects.remove(ref);
        }
    }

    protected boolean removePlayer(ZonedPlayer player)
    {
        DataManager dataManager = AppContext.getDataManager();
        // The session leaves the channel even when the player is not listed in this zone.
        this.channelRef.get().leave(player.getSession());
        if(this.zonePlayers.contains(dataManager.createReference(player)))
        {
            return this.zonePlayers.remove(dataManager.createReference(player));
        }
        else
        {
        	return false;
        }
    }

    protected boolean showZoneTo(Zone z)
    {
        ManagedReference<Zone> ref = AppContext.getDataManager().createReference(z);
        // Showing a zone that is already visible returns false, and the caller logs a warning.
        if(!this.visibleZones.contains(ref))
        {
            return this.visibleZones.add(ref);
        }
        else
        {
        	return false;
        }
    }

    protected boolean hideZoneFrom(Zone z)
    {
        ManagedReference<Zone> ref = AppContext.getDataManager().createReference(z);
        // Hiding a zone that is not listed returns false. Hiding a zone from itself removes the
        // self entry.
        if(!this.visibleZones.contains(ref))
        {
            return false;
        }
        else
        {
        	return this.visibleZones.remove(ref);
        }
    }

    /**
     * Joins the player's session to this Zone's channel and adds the player to this Zone.
     *
     * @param player The new ZonedPlayer to get added to the zone
     * @return Whether or not add was successful
     */
    private boolean addPlayer(ZonedPlayer player)
    {
        ManagedReference<ZonedPlayer> ref = AppContext.getDataManager().createReference(player);
        // The session joins the channel before the duplicate check, so it joins even when false is
        // returned.
        this.channelRef.get().join(player.getSession());
        if(this.zonePlayers.contains(ref))
        {
        	return false;
        }
        else
        {
            return this.zonePlayers.add(ref);
        }
    }

    /**
     * Mutual Player Leave method.  Updates all other players and objects of player leaving, and running update methods.
     *
     * @param player Player that is leaving Zone.
     */
    private void onZonePlayerLeave(ZonedPlayer player)
    {
        for(ManagedReference<ZonedObject> objectRef : zoneObjects)
        {
            zoneSend(player.getSession(), objectRef.get().onZoneLeave(player));
        }

        // The exchange goes both ways: the leaving player gets each resident's leave data, and
        // each resident gets the leaving player's data about them.
        for(ManagedReference<ZonedPlayer> playerRef : zonePlayers)
        {
            zoneSend(player.getSession(), playerRef.get().onZoneLeave(player));
            zoneSend(playerRef.get().getSession(), player.onZoneLeave(playerRef.get()));
        }
    }

    /**
     * Mutual Player Join method.  Updates all players and existing ZonedObjects of new Player joining.
     *
     * @param player Player entering this zone
     */
    private void onZonePlayerJoin(ZonedPlayer player)
    {
        for(ManagedReference<ZonedObject> objectRef : zoneObjects)
        {
            zoneSend(player.getSession(), objectRef.get().onZoneJoin(player));
        }

        // The entering player learns about every resident, and every resident learns about the
        // entering player.
        for(ManagedReference<ZonedPlayer> playerRef : zonePlayers)
        {
            zoneSend(player.getSession(), playerRef.get().onZoneJoin(player));
            zoneSend(playerRef.get().getSession(), player.onZoneJoin(playerRef.get()));
        }
    }

    /**
     * The variable leaving ZonedObject from this Zone updates all existing ZonedPlayers with its
     * absence and updates and so.
     *
     * @param zo Variable ZonedObject leaving this Zone
     */
    private void onZoneObjectLeave(ZonedObject zo)
    {
        for(ManagedReference<ZonedPlayer> playerRef : zonePlayers)
        {
            zoneSend(playerRef.get().getSession(), zo.onZoneLeave(playerRef.get()));
        }
    }

    /**
     * The variable entering ZonedObject from this Zone updates all existing ZonedPlayers with its
     * presence and updates and so.
     *
     * @param zo Variable ZonedObject entering this Zone
     */
    private void onZoneObjectJoin(ZonedObject zo)
    {
        for(ManagedReference<ZonedPlayer> playerRef : zonePlayers)
        {
            zoneSend(playerRef.get().getSession(), zo.onZoneJoin(playerRef.get()));
        }
    }

    /**
     * This method takes two Lists of ManagedReference<Zone>s, and for all the ManagedReference<Zone>s in list 1 (this),
     * If collider contains them, they are removed.  This is used to keep track of which Zones are lost
     * and which are gained if the order of the Zones is switched
     *
     * @param collider Other Zone to compare with
     * @return The resultant ArrayList containing all Zones that are lost;
     */
    private ArrayList<ManagedReference<Zone>> visionCollision(ArrayList<ManagedReference<Zone>> collider)
    {
        ArrayList<ManagedReference<Zone>> list = new ArrayList<ManagedReference<Zone>>();
        // The result keeps this list's order and holds only zones in this list that the collider
        // lacks. This list {A, B} against {B, C} gives {A}.
        for(ManagedReference<Zone> zone : this.visibleZones)
        {
            if(!collider.contains(zone))
            {
                list.add(zone);
            }
        }
        return list;
    }

    /**
     * Sends the contained data to ClientSession (Used by ZonedObjects to tell Players updates)
     *
     * @param cs The client session on which data will be sent
     * @param msgs Array of Byte Arrays to be sent 
     */
    private void zoneSend(ClientSession cs, ByteBuffer[] msgs)
    {
        try
        {
            // Buffers are sent one at a time in array order.
            for(int i = 0; i < msgs.length; i++)
            {
                cs.send(msgs[i]);
            }
        }

        catch(NullPointerException e2)
        {
            // a missing session or message array is ignored
        }
    }

    /**
     * Check if the player is in this Zone
     * @param player The player to test
     * @return Whether the player is in this Zone
     */
    public boolean isPlayerInZone(ZonedPlayer player)
    {
        return this.zonePlayers.contains(AppContext.getDataManager().createReference(player));
    }

    /**
     * Check if this player is visible from this zone
     * @param player The players to test
     * @return Whether the player is visible from this Zone or One Of its visibleZones
     */
    public boolean isPlayerVisibleFromZone(ZonedPlayer player)
    {
        if(this.isPlayerInZone(player))
        {
            return true;
        }
        else
        {
            // The list includes this zone, so it is checked a second time here.
            for(ManagedReference<Zone> zone : this.visibleZones)
            {
                if(zone.get().isPlayerInZone(player))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if this object is in the current Zone
     * @param zo The ZonedObject to test
     * @return Whether the ZonedObject is in this Zone
     */
    public boolean isObjectInZone(ZonedObject zo)
    {
        return this.zoneObjects.contains(AppContext.getDataManager().createReference(zo));
    }

    /**
     * Check if this object is visible from this zone
     * @param zo The ZonedObject to test
     * @return Whether the ZonedObject is visible from this Zone or One Of its visibleZones
     */
    public boolean isObjectVisibleFromZone(ZonedObject zo)
    {
        if(this.isObjectInZone(zo))
        {
            return true;
        }
        else
        {
            for(ManagedReference<Zone> zone : this.visibleZones)
            {
                if(zone.get().isObjectInZone(zo))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the Zone's ID number
     *
     * @return The Zone's ID number
     */
    public int getZoneID()
    {
        return this.zoneID;
    }

    /**
     * Sets the zoneID once, if it has not been set yet.
     *
     * @return Success of setting zoneID
     */
    protected boolean setZoneID(int id)
    {
        // -1 means unset. The ID can be set only once, and -1 is never accepted as an ID.
        if(this.zoneID == -1 && id != -1)
        {
            zoneID = id;
            return true;
        }

        return false;
    }

    public String getZoneName()
    {
        return this.zoneName;
    }
    //TODO SET EQUALITY METHOD

    /**
     * Encode character string into byte buffer.
     *
     * @param s the character string to encode
     * @return the corresponding byte buffer
     */
    protected static ByteBuffer encodeString(String s)
    {
        try
        {
            return ByteBuffer.wrap(s.getBytes(MESSAGE_CHARSET));
        }
        catch(UnsupportedEncodingException e)
        {
            throw new Error("Required character set " + MESSAGE_CHARSET +
                    " not found", e);
        }
    }

    /**
     * Decode byte buffer into character string.
     *
     * @param message message containing an encoded character string
     * @return the corresponding character string
     */
    protected static String decodeString(ByteBuffer message)
    {
        try
        {
            // Reading starts at the buffer's current position and leaves the position at its
            // limit.
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            return new String(bytes, MESSAGE_CHARSET);
        }
        catch(UnsupportedEncodingException e)
        {
            throw new Error("Required character set " + MESSAGE_CHARSET +
                    " not found", e);
        }
    }

}

import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Single managed object containing a set of waiting rooms.
 * 
 */
public class WaitingRoomManager implements ManagedObject, Serializable
{
	
	/** The version of the serialized form of this class. */
    private static final long serialVersionUID = 1;

    /** The logger for this class. */
    private static final Logger logger =
         Logger.getLogger(WaitingRoomManager.class.getName());
    
    /** The Binding Name for this Manager  */
    public static final String BINDING = "WaitingRoomManager";
    
    /** Boolean to check if this manager may have been initialized already */
    private static boolean initialized = false;
    
    /**The number of rooms, maximum set to 10 but change as needed */
    public final int MAX_ROOMS = 10;
    
    /**The maximum number of players per room, maximum set to 2 but change as needed */
    public final int MAX_CAPACITY = 2;

    /** The rooms to add to the managed object
     *  Important to keep as managed reference list */
    private List<ManagedReference<WaitingRoom>> roomArray;
    
    /**
     * Get the current WaitingRoomManager object
     * @return The WaitingRoomManager to return
     */
    public static WaitingRoomManager getWaitingRoomManager()
    {
    	DataManager dataManager = AppContext.getDataManager();
        return (WaitingRoomManager) dataManager.getBinding(WaitingRoomManager.BINDING);
    }
    
    /**
     * Constructor for the WaitingRoomManager
     * TODO how to recover if more rooms than room space available?
     */
    WaitingRoomManager()
    {
    	// If this is the first instance of WaitingRoomManager
        if (!initialized)
        {
            // Only the first construction in this JVM builds rooms and sets the binding, because
            // the flag is static and is not part of the stored object.
            DataManager dataManager = AppContext.getDataManager();
            this.roomArray = new ArrayList<ManagedReference<WaitingRoom>>();

            // Create waiting games for with maximum number of rooms 
            // And maximum number of players allowable
            for (int x = 0; x < MAX_ROOMS; x++)
            {
            	// Rooms are named "Waiting Room #0" to "Waiting Room #9". These names also become
            	// channel names, so they must not repeat.
            	this.roomArray.add(dataManager.createReference(new WaitingRoom("Waiting Room #" + Integer.toString(x))));
            	// Capacity is set right after creation, because a room with maxPlayers 0 refuses
            	// every player.
            	this.get(x).setMaxPlayers(this.MAX_CAPACITY);
            }

            // Register this object
            dataManager.setBinding(BINDING, this);

            // Only let this manager be initialized once
            initialized = true;
        }
    }

    /**
     * Gets a WaitingRoom at the indicated index
     * @param index The index of the WaitingRoom to get
     * @return The WaitingRoom at the index
     */
    private WaitingRoom get(int index)
    {
    	// Index must be within 0 to MAX_ROOMS - 1, since the list holds exactly MAX_ROOMS rooms.
    	return roomArray.get(index).get();
    }
    
    /**
     * Get the first room that has available room.
     * Looks through all rooms and finds rooms that have players waiting
     * And player spaces available.  If can't find a room it returns the
     * first room.  It should never go beyond a legal location.  However,
     * if (arms crossed) rooms are full maybe be nice to return null  But
     * since no check is made for the created rooms being less than the 
     * makimum allowable rooms, another flaw.  TODO
     * @return The first available room in the waiting rooms
     */
    public WaitingRoom getRoom()
    {
    	// Prefer a partly filled room so players pair up. With capacity 2, a room holding one
    	// player is chosen before any empty room.
    	for (int x = 0; x < MAX_ROOMS; x++)
        {
    		if( this.get(x).arePlayersWaiting() && !this.get(x).isRoomFull())
    			return this.get(x);
        }
		// The fallback is the first room that isn't full, and room 0 when all are, so callers
		// still need to check addPlayer's result.
		for (int x = 0; x < MAX_ROOMS; x++)
		{
			if(!this.get(x).isRoomFull())
				return this.get(x);
		}
		return this.get(0);
    }

    /**
     * Takes a player that leaves while waiting out of its room.
     * @param p The player that leaves
     */
    public void removePlayer(RoamingPlayer p)
    {
    	for (int x = 0; x < MAX_ROOMS; x++)
    		this.get(x).removePlayer(p);
    }
    
    /**
     * Logs a string at INFO level.
     * @param str
     */
    public void logThis(String str)
    {
    	logger.log(Level.INFO, str);
    }
    
}

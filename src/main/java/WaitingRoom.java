import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ChannelManager;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.Delivery;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.Task;
import com.sun.sgs.app.TaskManager;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * This is a managed object to contain a waiting room
 * for players before a game.
 * 
 */
public class WaitingRoom implements ManagedObject, Serializable, Task
{
    /** The serialVersionUID of this class. */
    private static final long serialVersionUID = 1;
    
    /** The RoamingWorld managed reference field */
    private ManagedReference<RoamingWorld> gameRef;
    
    /** The game channel, reprsenting all players in the room */
    private ManagedReference<Channel> channelRef;
    
    /** This rooms's name, must always be unique so choose wisely */
    private String name;
    
    /** The number of players waiting in this room */
    private int numPlayersWaiting;
    
    /** The maximum number of players allowed in this room */
    private int maxPlayers;
    
    /** The set of waiting players.  This must be a managed reference set */
    private final Set<ManagedReference<RoamingPlayer>> players;
    
    /** Converts character strings to bytes (and vice-versa) using the UTF-8
     * charset. */
    public static final String MESSAGE_CHARSET = "UTF-8";
            
	/**
	 * Constructor for a Room
	 * @param name The name of this room
	 */
    WaitingRoom(String name)
    {
    	//Init for any new rooms, same init for static
    	this.numPlayersWaiting = 0;
    	this.maxPlayers = 0;
    	// Each room always holds a world ready for its next game, and startGame replaces it after
    	// every start.
    	this.gameRef = AppContext.getDataManager().createReference(new RoamingWorld());
    	
        this.players = new HashSet<ManagedReference<RoamingPlayer>>();
        this.name = name;
        
        DataManager dataManager = AppContext.getDataManager();
        ChannelManager channelMgr = AppContext.getChannelManager();
        // The room name doubles as the channel name, which is why room names must be unique.
        Channel channel = channelMgr.createChannel(name, new RoamingChannelListener(true), Delivery.RELIABLE);
        channelRef = dataManager.createReference(channel);
        
        // Set up the task to check for a start condition every second
        // Ten second delay before first check
        TaskManager taskManager = AppContext.getTaskManager();
        taskManager.schedulePeriodicTask(this, 10000, 1000);
        
    }

    /**
     * Get the name of this room
     * @return The room's name
     */
    public String getName()
    {
    	return this.name;
    }
    
    /**
     * See if there are players waiting
     * @return Whether or not there are players waiting
     */
    public boolean arePlayersWaiting()
    {
    	// This reads the counter only, not the size of the players set.
    	if(this.numPlayersWaiting != 0)
    		return true;
    	else
    		return false;
    }
    
    /**
     * Get the number of players waiting in the room
     * @return The number of players waiting in the room
     */
    public int getNumPlayersWaiting()
    {
    	return this.numPlayersWaiting;
    }
    
    /**
     * Query if the max players has been reached
     * @return Whether or not the max number of players has been reached
     */
    public boolean isRoomFull()
    {
    	// With maxPlayers still 0 and nobody waiting, this already reports the room as full.
    	if(numPlayersWaiting == maxPlayers)
    		return true;
    	else
    		return false;
    }
    
    /**
     * Sets the maximum number of players allowed to be in the room
     * @param nPlayersMax The max allowed number of players in the room
     */
    protected void setMaxPlayers(int nPlayersMax)
    {
    	this.maxPlayers = nPlayersMax;
    }
    
    /**
     * Gets the maximum number of players allowed in the room
     * @return The maximum number of players allowed in the room
     */
    public int getMaxPlayers()
    {
    	return this.maxPlayers;
    }
    
    /**
     * Allows the room to be assigned a new game
     * @param game The new game to start
     */
    protected void setGame(RoamingWorld game)
    {
    	// Passing null makes startGame return early, leaving the players and the channel
    	// untouched.
    	if(game != null)
    		this.gameRef = AppContext.getDataManager().createReference(game);
    	else
    		this.gameRef = null;
    }
    
    /**
     * Starts fresh with a new roaming world
     * Kicks all the waiting players into the game
     * No surrendering your place in line!
     */
    protected void startGame()
    {
    	//If no assigned game for some reason
        if(this.gameRef == null)
        {
        	//Do nothing for now...
            return;
        }
        
        // Every waiting player is handed the same world instance, so they all start together in
        // one game.
        for (ManagedReference<RoamingPlayer> playerRef : players) 
        {
            RoamingPlayer player = playerRef.get();
            player.startNewGame(this.gameRef.get());
        }  
        
        //Clear out all the users as players have been added to main game
        //And the recycle new roaming world generate new game
        this.channelRef.get().leaveAll();
        // The reset comes only after every player has been handed the old world, so the new world
        // is never shared with them.
        this.gameRef = AppContext.getDataManager().createReference(new RoamingWorld());
        this.players.clear();
        this.numPlayersWaiting = 0; 
    }
     
    /**
     * Adds a player to the rooms and updates the current number of waiting players
     * @param p The managed RoamingPlayer to add to the room
     * @return Whether or not player could be added. 
     */
    protected boolean addPlayer(RoamingPlayer p)
    {
    	// Both limits are checked. A room with capacity 2 accepts its first and second player and
    	// refuses a third.
    	if( this.maxPlayers > 0 && this.numPlayersWaiting < this.maxPlayers)
    	{
		    //Updates players waiting
		    this.players.add(AppContext.getDataManager().createReference(p));
		    this.channelRef.get().join(p.getSession());
		    this.numPlayersWaiting += 1;
		    return true;
    	}
    	
    	return false;
    }
    /**
     * Removes a player from the room and decrements the number of waiting players
     * @param p
     */
    protected void removePlayer(RoamingPlayer p)
    {
    	// Removal relies on a fresh reference to the same player comparing equal to the one stored
    	// by addPlayer.
    	// Only a player that this room holds is removed and counted.
    	if(this.players.remove(AppContext.getDataManager().createReference(p)))
    	{
    		this.channelRef.get().leave(p.getSession());
    		this.numPlayersWaiting -= 1;
    	}
    }
    
    /**
     * Check if the room is ready to start a game.
     */
	@Override
	public void run() 
	{		
		// This runs every second after the first ten. When the count reaches the capacity, for
		// example 2 of 2, everyone is started and the room resets to 0.
		if(this.maxPlayers == this.numPlayersWaiting)
		{
			this.startGame();
		}
	}
	
	/**
     * Encode character string into byte buffer.
     *
     * @param s the character string to encode
     * @return the corresponding byte buffer
     */
    protected static ByteBuffer encodeString(String s) 
    {
        try {
            // UTF-8 is a charset every Java platform must support, so the Error branch is not
            // expected to run.
            return ByteBuffer.wrap(s.getBytes(MESSAGE_CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new Error("Required character set " + MESSAGE_CHARSET +
                            " not found", e);
        }
    }
	
}

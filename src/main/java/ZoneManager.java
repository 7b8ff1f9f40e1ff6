import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.ObjectNotFoundException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* This Managed Object contains all the objects necessary to manage zones,
* which is a list of all the zones in the game, and the methods for their
* creation, deletion, intercommunication, and managing.
* 
*
*/
public class ZoneManager implements ManagedObject, Serializable
{
	
	private final static long serialVersionUID = 1L;
	private static final Logger logger =
			Logger.getLogger(ZoneManager.class.getName());
	
	private HashMap<String, ManagedReference<Zone>> zoneMap;
	// The ID the next zone added gets; IDs are not reused after a zone is removed.
	private int nextZoneID = 0;
	
	/**
	 * Constructor.  Just creates a HashMap, which will contain all Zones.
	 */
	ZoneManager()
	{
		// Keys are zone names, so each name maps to at most one zone.
		zoneMap = new HashMap<String, ManagedReference<Zone>>();
	}
	
	/**
	 * This method returns a Zone by just entering the Zone's name.
	 * Returns null if no Zone of that name is found.
	 * 
	 * @param zName Zone's name
	 * @return Zone with such a name
	 */
	private Zone getZone(String zName)
	{
		// Null is returned for an unknown name and for a zone that has been deleted from the data
		// store. Callers rely on catching the resulting NullPointerException.
		if(!zoneMap.containsKey(zName))
		{
			logger.log(Level.INFO, "Zone: {0} not found", new Object[] { zName });
			return null;
		}
		try
		{
			return zoneMap.get(zName).get();
		}
		catch(ObjectNotFoundException e)
		{
			logger.log(Level.INFO, "Zone: {0} not found in ManagedObject database", new Object[] { zName });
			return null;
		}
	}
	
	/**
	 * This method creates a new Zone with the name given, and adds the Zone
	 * to the zoneMap through the addZone(new_zone) method.
	 * 
	 * @param name Zone's name
	 */
	public void newZone(String name)
	{
		// The Zone and its channel are created even if the name is taken. addZone then returns
		// false, and that result is dropped here.
		addZone(new Zone(name));
	}
	
	/**
	 * This method is used to get a Zone from the outside, and add it to the zoneMap.
	 * It should be used instead of just directly inserting one into zoneMap
	 * because it sets a new id number for the Zone.
	 * 
	 * @param new_zone Zone to add
	 * @return Whether a Zone successfully was added
	 */
	public boolean addZone(Zone new_zone)
	{
		// A duplicate name is rejected before an ID is given, so a rejected zone keeps ID -1.
		if(!(zoneMap.containsKey(new_zone.getZoneName())))
		{
			// IDs count up from 0 in the order zones are added: the third zone added gets 2.
			new_zone.setZoneID(this.generateZoneID());
			zoneMap.put(new_zone.getZoneName(), AppContext.getDataManager().createReference(new_zone));
			return true;
		}
		return false;
	}
	
	/**
	 * This method is used to remove a Zone from the zoneMap by its name.
	 * 
	 * @param zName Name of Zone to remove.
	 * @return Reference to Zone
	 */
	public ManagedReference<Zone> removeZone(String zName)
	{
		// Only the map entry goes. The Zone object and its channel are left in place.
		return zoneMap.remove(zName);
	}
	
	/**
	 * This method places an object in a Zone.
	 * 
	 * @param zName Zone to enter
	 * @param zo Object to be placed in Zone
	 */
	public void addObjectToZone(String zName, ZonedObject zo)
	{
		try
		{
			// A missing zone makes getZone return null. The call then throws, and the exception is
			// logged instead of being passed to the caller.
			this.getZone(zName).moveObjectHere(zo, null);
		}
		catch(NullPointerException e2)
		{
			logger.log(Level.INFO, "Null Pointer Exception in addObjectToZone");
		}
	}
	
	/**
	 * This method moves an object between two Zones.
	 * 
	 * @param from Starting Zone
	 * @param to End Zone
	 * @param zo Object to move between Zones.
	 */
	public void moveObjectBetweenZones(String from, String to, ZonedObject zo)
	{
	    try
	    {
    		// If "from" is missing, moveObjectHere gets null and treats the move as a first
    		// placement in "to".
    		this.getZone(to).moveObjectHere(zo, this.getZone(from));
	    }
	    catch(NullPointerException e2)
	    {
	    	logger.log(Level.INFO, "Null Pointer Exception in moveObjectBetweenZones");
	    }
	}
	
	/**
	 * This method removes an object from a Zone.
	 * 
	 * @param zName Zone to get object removed from
	 * @param zo Object to be removed
	 */
	public void removeObjectFromZone(String zName, ZonedObject zo)
	{
		try
		{
			this.getZone(zName).removeObject(zo);
		}
		catch(NullPointerException e2)
		{
			logger.log(Level.INFO, "Null Pointer Exception in removeObjectFromZone");
		}
	}
	
	/**
	 * This method is used to add a player to a Zone
	 * 
	 * @param zName Zone to add Player to.
	 * @param player Player to add.
	 */
	public void addPlayerToZone(String zName, ZonedPlayer player)
	{
		try {
		    this.getZone(zName).movePlayerHere(player, null);
		}
		catch(NullPointerException e2)
		{
			logger.log(Level.INFO, "Null Pointer Exception in addPlayerToZone");
		}
	}
	
	/**
	 * This method is used to move a Player between two zones.
	 * 
	 * @param from Starting Zone
	 * @param to End Zone
	 * @param player Player to move between Zones.
	 */
	public void movePlayerBetweenZones(String from, String to, ZonedPlayer player)
	{
		try
		{
			// Moving to the same zone name does nothing. A null name throws and is logged by the
			// catch below.
			if(from.compareTo(to) != 0)
			{
			    // If "from" is missing, the player is placed in "to" as if entering for the first
			    // time.
			    this.getZone(to).movePlayerHere(player, this.getZone(from));
			}
		}
		catch(NullPointerException e2)
		{
			logger.log(Level.INFO, "Null Pointer Exception in movePlayerBetweenZones");
		}
	}
	
	/**
	 * This method is used to remove a Player from a Zone
	 * 
	 * @param zName Zone to remove Player from.
	 * @param player Player to remove.
	 */
	public void removePlayerFromZone(String zName, ZonedPlayer player)
	{
		try
		{
			this.getZone(zName).removePlayer(player);
		}
		catch(NullPointerException e2)
		{
			logger.log(Level.INFO, "Null Pointer Exception in removePlayerFromZone");
		}
	}
	
	/**
	 * This method is used to enable communication between two Zones.
	 * ZonedObjects inside visible Zone will be able to send to "from" Zone.
	 * "from" Zone must send back to visible Zone for response.
	 * In most cases, use showZoneTwoWay instead of this.
	 * 
	 * @param visible Zone ZonedObjects will be able to be seen or hear from.
	 * @param from Zone ZonedObjects and Players will be able to hear
	 */
	public void showZoneOneWay(String visible, String from)
	{
		try
		{
			// "from" is added to the visible list of "visible", so messages relayed out of
			// "visible" reach "from".
			if(!this.getZone(visible).showZoneTo(this.getZone(from)))
			{
				logger.log(Level.WARNING, "Failed to show Zone: " + visible + ", to Zone: " + from);
			}
		}
		catch(NullPointerException e2)
		{
			logger.log(Level.INFO, "Null Pointer Exception in showZoneOneWay");
		}
	}
	
	/**
	 * This method is used to enable communication betwen two Zones.
	 * Calls showZoneOneWay from "to" and "from" Zones
	 * 
	 * @param zone1 Zone 1
	 * @param zone2 Zone 2
	 */
	public void showZoneTwoWay(String zone1, String zone2)
	{
		this.showZoneOneWay(zone1, zone2);
		// Each direction is tried on its own, so one failing still lets the other run.
		this.showZoneOneWay(zone2, zone1);
	}
	
	/**
	 * This method is used to disable communication between two Zones.
	 * ZonedObjects in hide Zone will not be able to be seen or heard from "from" Zone.
	 * 
	 * @param hide Zone ZonedObjects will be hidden from.
	 * @param from Zone ZonedObjects will not be able to hear.
	 */
	public void hideZoneOneWay(String hide, String from)
	{
		try
		{
			if(!this.getZone(hide).hideZoneFrom(this.getZone(from)))
			{
				logger.log(Level.WARNING, "Failed to hide Zone: " + hide + ", to Zone: " + from);
			}
		}
		catch(NullPointerException e2)
		{
			logger.log(Level.INFO, "Null Pointer Exception in hideZoneOneWay");
		}
	}
	
	/**
	 * This method is used to disable communication betwen two Zones.
	 * Calls hideZoneOneWay from "to" and "from" Zones
	 * 
	 * @param zone1 Zone 1
	 * @param zone2 Zone 2
	 */
	public void hideZoneTwoWay(String zone1, String zone2)
	{
		this.hideZoneOneWay(zone1, zone2);
		this.hideZoneOneWay(zone2, zone1);
	}
	
	
	private int generateZoneID()
	{
		return this.nextZoneID++;
	}
	
}

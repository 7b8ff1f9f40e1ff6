/*
 * Keeps a registry of named channels: each name gets the "CCM." prefix, the Channel is bound in
 * the data manager under that name, and the name is kept in a set, so later lookups, joins and
 * deletes go through the binding. The manager binds itself under BINDING and schedules itself as a
 * periodic task, and each run deletes every registered channel that has no sessions left.
 */
import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ChannelListener;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.Delivery;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.NameNotBoundException;
import com.sun.sgs.app.ObjectNotFoundException;
import com.sun.sgs.app.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ClientChannelManager implements ManagedObject, Serializable, Task{

    private static final long serialVersionUID = 1L;
    public static final String CHAN_PREFIX = "CCM.";

    public static final String BINDING = "ClientChannelManager";

    /**
     * Static, so it is not part of the serialized state; it only stops a second construction in
     * the same JVM from rebinding and rescheduling.
     */
    private static boolean initialized = false;

    //Fancy loading method
    public static ClientChannelManager getClientChannelManager(){
        return (ClientChannelManager)AppContext.getDataManager().getBinding(BINDING);
    }

    /**
     * Prefixed names of channels created through createChannel; deleteChannel removes them again.
     */
    private Set<String> channels = new HashSet<String>();

    /*==========================================*/
    //  START OF CODE
    /*==========================================*/

    ClientChannelManager(){
        if(!initialized){
            AppContext.getDataManager().setBinding(BINDING, this);
            // First run after 10 seconds, then every 10 seconds (delay and period are in
            // milliseconds).
            AppContext.getTaskManager().schedulePeriodicTask(this, 10000, 10000);
            initialized = true;
        }
    }

    public boolean channelExists(String name){
    	try{
    		name = checkPrefix(name);
    	}
    	catch(NullPointerException e){
    		return false;
    	}
    	
        if(channels.contains(name)){
            return true;
        }
        return false;
    }
    
    public Channel getChannel(String name){
    	try{
    		name = checkPrefix(name);
    	}
    	catch(NullPointerException e){
    		return null;
    	}
    	try{
	    	// Throws NameNotBoundException if nothing is bound under the name and
	    	// ObjectNotFoundException if the bound object was removed; both give null.
	    	return (Channel)AppContext.getDataManager().getBinding(name);
    	}
    	catch(ObjectNotFoundException | NameNotBoundException e){
    		return null;
    	}
    }
    
    public boolean deleteChannel(String name){
    	try{
    		name = checkPrefix(name);
    	}
    	catch(NullPointerException e){
    		return false;
    	}
    	DataManager d = AppContext.getDataManager();
    	try{
	    	// Leave all sessions, drop the binding, remove the channel object, then forget the
	    	// name; if the lookup throws, nothing has changed yet and false is returned.
	    	final Channel temp = (Channel)d.getBinding(name);
	    	temp.leaveAll();
	    	d.removeBinding(name);
	    	d.removeObject(temp);
	    	channels.remove(name);
	    	return true;
    	}
    	catch(ObjectNotFoundException | NameNotBoundException e){
    		return false;
    	}
    }
    
    /* With this you give a name without the prefix since
     * it will automatically add it for you
     */
    public Channel createChannel(ClientSession cs, String name, ChannelListener cl, Delivery d){
    	try{
    		name = checkPrefix(name);
    	}
    	catch(NullPointerException e){
    		return null;
    	}
        // An existing name ignores cl and d and only joins cs to the channel already bound.
        if(channels.contains(name)){
        	Channel temp = getChannel(name);
        	temp.join(cs);
            return temp;
        }
        Channel temp = AppContext.getChannelManager().createChannel(name, cl, d);
        AppContext.getDataManager().setBinding(name, temp);
        channels.add(name);

        temp.join(cs);

        return temp;
    }
    
    /* This doesn't automatically add the channel prefix
     * since the name should already carry it
     */
	public Channel joinChannel(ClientSession cs, String name){
		// Only names recorded in channels are joined; any other name gives null.
		if(channels.contains(name)){
			Channel temp = getChannel(name);
			temp.join(cs);
			return temp;
		}
		return null;
	}
    
  // a null name throws NullPointerException
  private String checkPrefix(String name) throws NullPointerException{
  	  // Adds the prefix unless the name already starts with it: "foo" becomes "CCM.foo", "CCM.foo"
  	  // is unchanged, and "CCM", shorter than the prefix, becomes "CCM.CCM".
  	  if(name.length() < CHAN_PREFIX.length() || name.substring(0, CHAN_PREFIX.length()).compareTo(CHAN_PREFIX) != 0)
		name = CHAN_PREFIX + name;
	  return name;
  }

    /**
     * Checks for channels with no sessions
     * and deletes them.
     */
    public void run() throws Exception {
        // Iterates over a copy because deleteChannel removes names from channels, which would
        // otherwise end the loop with a ConcurrentModificationException.
        for(String s : new ArrayList<String>(channels))
        {
            if(!getChannel(s).hasSessions())
            {
                this.deleteChannel(s);
            }
        }
    }
}

import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.ObjectNotFoundException;
import com.sun.sgs.app.Task;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DisconnectedTimeout implements Serializable, Task, ManagedObject {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(DisconnectedTimeout.class.getName());

    // delay in milliseconds before the removal runs, fixed once it is set.
    private final int timeoutLength;

    private ManagedReference<RoamingWorld> worldRef;
    private ManagedReference<RoamingPlayer> playerRef;
    private boolean expired = false;
    private boolean abort = false;

    DisconnectedTimeout(RoamingWorld w, RoamingPlayer p, int ms)
    {
        // cheaper to get the manager once
        DataManager d = AppContext.getDataManager();
        timeoutLength = ms;

        worldRef = d.createReference(w);
        playerRef = d.createReference(p);
        AppContext.getTaskManager().scheduleTask(this,ms);
    }

    /* (non-Javadoc)
     * @see com.sun.sgs.app.Task#run()
     */
    public void run() throws Exception {
        if(abort){
            //nothing to do
            logger.log(Level.INFO, "Aborting run()");
        }
        else{
            try{ // if we get an exception, we know that we don't exist any more
                // so we don't have to do anything
                logger.log(Level.INFO, "Finalizing removal");
                getWorld().finishRemovePlayer(playerRef.get());
            }
            catch(NullPointerException | ObjectNotFoundException ex){ }
        }

        // cleanup
        expired = true;
        AppContext.getDataManager().removeObject(this);
    }

    public int getTimeoutLength() {
        return timeoutLength;
    }

    public boolean isExpired() {
        return expired;
    }

    protected RoamingWorld getWorld() {
        try{
            if(worldRef == null)
                return null;
            return worldRef.get();
        } catch(ObjectNotFoundException ex) {
            return null;
        }
    }

    /**
     * Kills deletion if it hasn't been run yet
     * @return success or failure of abort
     */
    protected boolean cancelTimeout(){
        if(!expired){
            logger.log(Level.INFO, "timeout aborted");
            abort = true;
            return true;
        }
        else{
            logger.log(Level.INFO, "timeout abort failed");
            return false;
        }
    }
}

import com.sun.sgs.app.ClientSession;

/**
 * For any player inside the Zones that needs to be a ZonedObject and have a ClientSession.
 * 
 *
 */
public interface ZonedPlayer extends ZonedObject
{

    /**
     * Returns internal ClientSession associated with player, for communication purposes.
     *
     * @return The player's ClientSession
     */
    public ClientSession getSession();
}

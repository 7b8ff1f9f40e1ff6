import com.sun.sgs.app.AppListener;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.ClientSessionListener;

import java.io.Serializable;
import java.util.Properties;

/**
 * The application listener: creates the managers on startup and hands each
 * logged-in session a RoamingPlayer.
 * 
 */
public class RoamingServer implements AppListener, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public void initialize(Properties props) {
        new WaitingRoomManager();
        new ClientChannelManager();
    }

    @Override
    public ClientSessionListener loggedIn(ClientSession session) {
        /*
         * This returns a <code>ClientSessionListener</code> to handle session
         * events for this player.
         */
        return RoamingPlayer.loggedIn(session);
    }
}

import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.ManagedObject;

import java.nio.ByteBuffer;

/**
 * Interface used to make all Zone-based communication usable.
 * 
 *
 */
public interface ZonedObject extends ManagedObject
{
    /**
     * Tells object who is joining this Zone.  Sends Client data
     *
     * @param zo Object joining this Zone.
     */
    public ByteBuffer[] onZoneJoin(ZonedObject zo);

    /**
     * Tells object who is leaving this Zone.  Sends Client data
     *
     * @param zo Object leaving this Zone.
     */
    public ByteBuffer[] onZoneLeave(ZonedObject zo);

    /**
     * Is fired when a Zone's received message is called, and it passes down the message and sender.
     *
     * @param channel Channel that sent message
     * @param sender Player who sent message
     * @param msg Data sent by Player
     * @return Whether the message was received and will be passed on to other Zones linked to this zone.
     */
    public boolean receiveZoneMsg(Channel channel, ClientSession sender, String msg);

}

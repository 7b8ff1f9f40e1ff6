import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ChannelListener;
import com.sun.sgs.app.ClientSession;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class RoamingChannelListener implements ChannelListener, Serializable{
    private static final long serialVersionUID = 1L;

    // select a consistent charset
    public static final String MESSAGE_CHARSET = "UTF-8";
    private boolean systemChannel = false;

    /*=======================================*/
    //  START OF CLASS METHODS
    /*=======================================*/

    RoamingChannelListener(boolean isSystem){
        systemChannel = isSystem;
    }

    protected boolean isSystemChannel(){
        return systemChannel;
    }

    public void receivedMessage(Channel channel, ClientSession sender, ByteBuffer message){
        String cmd = decodeString(message);
        if(cmd.charAt(0) == 'C'){
            channel.send(sender, encodeString("C" + (char)sender.getName().length() + sender.getName() + cmd.substring(1)));
        }
        else if(cmd.charAt(0) == 'Z'){
            //normally completely ignored, overrides whatever packet was sent
        }
        else{
            //always output msgs to clients except in special cases
            channel.send(sender, encodeString("O" + (char)sender.getName().length() + sender.getName() + cmd));

            //position updates need to update the player objects with this information
            if(cmd.charAt(0) == 'X'){
                ((RoamingPlayer)AppContext.getDataManager().getBinding(RoamingPlayer.PLAYER_BIND_PREFIX + sender.getName())).x = Float.valueOf(cmd.substring(1));
            }
            else if(cmd.charAt(0) == 'Y'){
                ((RoamingPlayer)AppContext.getDataManager().getBinding(RoamingPlayer.PLAYER_BIND_PREFIX + sender.getName())).y = Float.valueOf(cmd.substring(1));
            }
            else if(cmd.charAt(0) == 'Z'){
                ((RoamingPlayer)AppContext.getDataManager().getBinding(RoamingPlayer.PLAYER_BIND_PREFIX + sender.getName())).z = Float.valueOf(cmd.substring(1));
            }
            else if(cmd.charAt(0) == 'H'){
                ((RoamingPlayer)AppContext.getDataManager().getBinding(RoamingPlayer.PLAYER_BIND_PREFIX + sender.getName())).h = Float.valueOf(cmd.substring(1));
            }
        }
    }

    /**
     * Converts a string into a ByteBuffer, using the {@code UTF-8} charset.
     *
     * @param s the string to convert
     * @return the encoded string
     */
    protected static ByteBuffer encodeString(String s) {
	try {
            return ByteBuffer.wrap(s.getBytes(MESSAGE_CHARSET));
	} catch (UnsupportedEncodingException e) {
            throw new Error("Required character set " + MESSAGE_CHARSET + " not found", e);
	}
    }

    /**
     * Converts a {@code ByteBuffer} to a string object, using the {@code UTF-8}
     * charset.
     *
     * @param message the message with contents to decode
     * @return the contents of the message decoded into a string
     */
    protected static String decodeString(ByteBuffer message) {
	try {
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            return new String(bytes, MESSAGE_CHARSET);
	} catch (UnsupportedEncodingException e) {
            throw new Error("Required character set " + MESSAGE_CHARSET + " not found", e);
	}
    }
}

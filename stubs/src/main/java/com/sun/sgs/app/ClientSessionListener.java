/* Stand-in for the game server that loads this application: only the members the application calls. */
package com.sun.sgs.app;

import java.nio.ByteBuffer;

public interface ClientSessionListener {
    void receivedMessage(ByteBuffer message);

    void disconnected(boolean graceful);
}

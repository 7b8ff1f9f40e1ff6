/* Stand-in for the game server that loads this application: only the members the application calls. */
package com.sun.sgs.app;

import java.nio.ByteBuffer;

public interface Channel extends ManagedObject {
    Channel join(ClientSession session);

    Channel leave(ClientSession session);

    Channel leaveAll();

    Channel send(ClientSession sender, ByteBuffer message);

    boolean hasSessions();
}

/* Stand-in for the game server that loads this application: only the members the application calls. */
package com.sun.sgs.app;

import java.util.Properties;

public interface AppListener extends ManagedObject {
    void initialize(Properties props);

    ClientSessionListener loggedIn(ClientSession session);
}

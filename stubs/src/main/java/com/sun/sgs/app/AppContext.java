/* Stand-in for the game server that loads this application: only the members the application calls. */
package com.sun.sgs.app;

import standin.StandIn;

/** The running application's managers: here, the in-memory ones of the stand-in. */
public final class AppContext {
    public static DataManager getDataManager() {
        return StandIn.DATA;
    }

    public static ChannelManager getChannelManager() {
        return StandIn.CHANNELS;
    }

    public static TaskManager getTaskManager() {
        return StandIn.CLOCK;
    }
}

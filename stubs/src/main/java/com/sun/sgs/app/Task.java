/* Stand-in for the game server that loads this application: only the members the application calls. */
package com.sun.sgs.app;

public interface Task {
    void run() throws Exception;
}

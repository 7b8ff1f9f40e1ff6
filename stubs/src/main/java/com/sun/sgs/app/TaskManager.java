/* Stand-in for the game server that loads this application: only the members the application calls. */
package com.sun.sgs.app;

public interface TaskManager {
    void scheduleTask(Task task, long delay);

    void schedulePeriodicTask(Task task, long delay, long period);
}

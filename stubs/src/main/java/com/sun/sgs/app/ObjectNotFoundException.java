/* Stand-in for the game server that loads this application: only the members the application calls. */
package com.sun.sgs.app;

public class ObjectNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ObjectNotFoundException(String message) {
        super(message);
    }
}

/* Stand-in for the game server that loads this application: only the members the application calls. */
package com.sun.sgs.app;

public class NameNotBoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NameNotBoundException(String message) {
        super(message);
    }
}

/* Stand-in for the game server that loads this application: only the members the application calls. */
package com.sun.sgs.app;

import java.math.BigInteger;

public interface ManagedReference<T> {
    T get();

    BigInteger getId();
}

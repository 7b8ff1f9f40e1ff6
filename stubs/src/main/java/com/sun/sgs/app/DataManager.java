/* Stand-in for the game server that loads this application: only the members the application calls. */
package com.sun.sgs.app;

public interface DataManager {
    Object getBinding(String name);

    void setBinding(String name, Object object);

    void removeBinding(String name);

    void removeObject(Object object);

    void markForUpdate(Object object);

    <T> ManagedReference<T> createReference(T object);
}

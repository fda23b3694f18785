/*
 * Keeps a lazily created set of back-request listeners and calls each one, in hash-set order,
 * whenever notifyBackRequested runs.
 */
package com.alnovik.checkme.ui;

import java.util.HashSet;

/***
 * Simple back pressed event registry.
 *
 */
public class BackListenerRegistry {
    /**
     * Stays null until the first addListener, so notifying or removing before then does nothing.
     */
    private HashSet<BackRequestListener> listeners = null;

    public BackListenerRegistry() {
    }

    public void notifyBackRequested() {
        if (listeners != null) {
            for (BackRequestListener listener : listeners) {
                listener.onBackRequested();
            }
        }
    }

    public void addListener(BackRequestListener theListener) {
        if (listeners == null) {
            listeners = new HashSet<BackRequestListener>();
        }
        // A listener already present is not added a second time.
        if (!listeners.contains(theListener)) {
            listeners.add(theListener);
        }
    }

    public void removeListener(BackRequestListener theListener) {
        if (listeners != null && listeners.contains(theListener)) {
            listeners.remove(theListener);
        }
    }
}

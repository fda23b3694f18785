/*
 * Declares the no-argument callback that BackListenerRegistry invokes on each registered listener.
 */
package com.alnovik.checkme.ui;

public interface BackRequestListener {
    void onBackRequested();
}

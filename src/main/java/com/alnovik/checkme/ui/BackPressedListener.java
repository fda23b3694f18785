/*
 * Declares one callback that returns a boolean for back-press handling.
 */
package com.alnovik.checkme.ui;

public interface BackPressedListener {
    public boolean handleBackPressed();
}

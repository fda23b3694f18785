/*
 * Stand-in for MPAndroidChart 2.1.x (not served by the registries): the drawing area; nothing is
 * drawn here, so it holds nothing.
 */
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}

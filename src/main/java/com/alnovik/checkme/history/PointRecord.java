/*
 * Plain holder for one point log row, with all three fields already formatted as text.
 */
package com.alnovik.checkme.history;

public class PointRecord {
    public String date;
    public String description;
    public String points;
}

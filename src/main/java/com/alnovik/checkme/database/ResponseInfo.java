package com.alnovik.checkme.database;

/**
 * One channel row of the local store (table Channel); reward is its total points.
 */
public class ResponseInfo {
    public String reward;
    public int displayOrder;
    public String channelId;
    public String name;
    public String imageUrl;
}

package com.alnovik.checkme.mission;

/**
 * One mission row of the local store (table Mission). remaining is the server's status: the runs
 * left, 0 when done and below 0 when full. beaconKeys is quoted for an IN (...) clause.
 */
public class Mission {
	public String assignId;
	public String name;
	public String imageUrl;
	public String desc;
	public String point;
	public String type;
	public String startDate;
	public String endDate;
	public int displayOrder;
	public String barcode;
	public String channelIdSet;
	public String siteId;
	public int remaining;
	public String beaconKeys;
	public String attribute;
}

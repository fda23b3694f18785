/*
 * Data for one map site; distance is set during sorting.
 */
package com.alnovik.checkme.map;

public class MapSite {
	public String id;
	public String title;
	public String channelId;
	public double latitude;
	public double longitude;
	public int reward = 0;

	public double distance = 0;
}

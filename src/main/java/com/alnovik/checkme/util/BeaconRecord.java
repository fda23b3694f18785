package com.alnovik.checkme.util;

import tw.evsaria.sangoutility.wireless.BeaconObject;

/**
 * Adds display text and URL fields to a beacon; none is set by default.
 */
public class BeaconRecord extends BeaconObject
{
	public String title;
	
	public String summary;
	
	public String imageUrl;
	
	public String linkUrl;
}

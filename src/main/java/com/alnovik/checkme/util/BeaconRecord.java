package com.alnovik.checkme.util;

import tw.evsaria.sangoutility.wireless.BeaconObject;

/**
 * Adds the Beacon row's id, customize key, status and site id to a beacon; none is set by default.
 */
public class BeaconRecord extends BeaconObject
{
	public String sensorId;
	
	public String customizeKey;
	
	public String status;
	
	public String siteId;
}

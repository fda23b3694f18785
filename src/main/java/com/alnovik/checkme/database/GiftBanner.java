package com.alnovik.checkme.database;

/**
 * One promotion row (table Promotion); the gift catalogue shows the one whose target names "gifts".
 */
public class GiftBanner {
	public String promoId;
	public String startDate;
	public String endDate;
	public String target;
	public String imageUrl;
	public int linkType;
	public int priority;
	public String url;
}

package com.alnovik.checkme.exchange;

/**
 * One redeemed gift (table Exchange); marked is the user's own "used" mark.
 */
public class Exchange {
	public String id;
	public String name;
	public String startDate;
	public String endDate;
	public String serial;
	public String img;
	public String noticeTxt;
	public String url;
	public boolean marked;
}

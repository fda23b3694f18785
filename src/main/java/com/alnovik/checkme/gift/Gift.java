package com.alnovik.checkme.gift;

/**
 * One gift of the catalogue (table Gift); point is its cost in points.
 */
public class Gift {
	public String remotePid;
	public String name;
	public int displayOrder;
	public String img;
	public String desc;
	public String noticeTxt;
	public int point;
	public String url;
}

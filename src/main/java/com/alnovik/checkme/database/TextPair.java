/*
 * Holds two public mutable strings with no behaviour.
 */
package com.alnovik.checkme.database;

public class TextPair {
	public String first;
	public String second;
}

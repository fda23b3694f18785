package com.alnovik.checkme.database;

/**
 * Public holder of response fields; nothing here validates them.
 */
public class ResponseInfo {
    public String token;
    public int count;
    public String name;
    public String value;
    public String message;
}

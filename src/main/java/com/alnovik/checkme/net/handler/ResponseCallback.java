package com.alnovik.checkme.net.handler;

/**
 * Callback given to each handler. Result2 pairs a string key with a string value.
 */
public interface ResponseCallback {
    class Result2 {
        public String key;
        public String value;
    }

    void onResult2(Result2 result2, Object data);

    void onData(Object data);
}

package com.alnovik.checkme.net.handler;

/**
 * Callback given to each handler. KeyValue pairs a string key with a string value.
 */
public interface ResultCallback {
    class KeyValue {
        public String key;
        public String value;
    }

    void onResult(KeyValue keyValue, Object data);

    void onData(Object data);
}

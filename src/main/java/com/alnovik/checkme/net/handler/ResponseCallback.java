package com.alnovik.checkme.net.handler;

/**
 * Callback given to each handler. ApiError pairs an error code with its message.
 */
public interface ResponseCallback {
    class ApiError {
        public String code;
        public String message;
    }

    void onFailure(ApiError error, Object data);

    void onData(Object data);
}

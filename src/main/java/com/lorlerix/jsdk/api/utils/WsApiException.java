package com.lorlerix.jsdk.api.utils;

/**
 * Any failure while calling the WS API.
 */
public class WsApiException extends Exception {

    public WsApiException(String message) {
        super(message);
    }

    public WsApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public WsApiException(Throwable cause) {
        super(cause);
    }
}

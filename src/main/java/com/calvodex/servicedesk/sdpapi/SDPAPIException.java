package com.calvodex.servicedesk.sdpapi;

/**
 * An error of the older API, with its numeric API error code (for example 3010 for an invalid URL).
 */
public class SDPAPIException extends Exception {

    private final int errorCode;

    public SDPAPIException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public SDPAPIException(int errorCode) {
        this("API error " + errorCode, errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }
}

package com.calvodex.sdpod.v3api.message;

/**
 * The kind of a response message, with the status code written for it.
 */
public enum MessageType {
    SUCCESS(2000, "success"), WARNING(3000, "warning"), FAILED(4000, "failed");

    private final int statusCode;
    private final String status;

    MessageType(int statusCode, String status) {
        this.statusCode = statusCode;
        this.status = status;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatus() {
        return status;
    }
}

package com.calvodex.framework.dto;

/**
 * The outcome of a service call of the older API: an HTTP-like status code and a message.
 */
public class DataTransferObject {

    public Integer statusCode;
    public String message;

    public DataTransferObject(Integer statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }
}

package com.calvodex.common.dto;

/**
 * The outcome of a service call: an HTTP-like status code and a message (or its i18n key).
 */
public class DTObject {

    public Integer statusCode;
    public String message;
    public String i18nKey;

    public DTObject(Integer statusCode, String message, String i18nKey) {
        this.statusCode = statusCode;
        this.message = message;
        this.i18nKey = i18nKey;
    }
}

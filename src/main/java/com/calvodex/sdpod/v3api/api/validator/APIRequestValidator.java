package com.calvodex.sdpod.v3api.api.validator;

/**
 * The checks a request goes through before its handler runs.
 */
public class APIRequestValidator {

    public enum ValidationType {
        URL_CHECK, ROLE_CHECK, LICENSE_CHECK
    }
}

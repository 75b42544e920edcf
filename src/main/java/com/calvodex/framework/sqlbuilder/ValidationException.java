package com.calvodex.framework.sqlbuilder;

/**
 * The input of a call is not valid; the error code names the fault.
 */
public class ValidationException extends Exception {

    private final int errorCode;

    public ValidationException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

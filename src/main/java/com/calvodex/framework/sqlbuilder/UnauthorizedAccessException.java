package com.calvodex.framework.sqlbuilder;

/**
 * The caller may not do what he asked.
 */
public class UnauthorizedAccessException extends Exception {

    public UnauthorizedAccessException(String message) {
        super(message);
    }
}

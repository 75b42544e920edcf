package com.calvodex.framework.sqlbuilder;

/**
 * Error codes of the older API.
 */
public class APIConstants {

    public static final Integer GENERAL_FAILURE = 4000;
    public static final Integer UNKNOWN_ERROR = 5000;
}

package com.calvodex.sdpod.v3api.utils;

/**
 * Uppercase status labels, each value spelled the same as its constant name.
 */
public class OperationStatusConstant {

    public static final String COMPLETE = "COMPLETE";
    public static final String ERROR = "ERROR";
    public static final String NO_DIFF = "NO_DIFF";
    public static final String PARTIAL = "PARTIAL";
}

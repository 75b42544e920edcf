/*
 * String keys for depreciation-type request and response data, plus the display names of four
 * depreciation methods.
 */
package com.calvodex.sdpod.v3api.utils;

public class DepreciationTypeConstant {
    public static final String DEPRECIATION_TYPE = "depreciation_type";
    public static final String DEPRECIATION_TYPES = "depreciation_types";

    public static final String STRAIGHT_LINE = "Straight Line";
    public static final String DECLINING_BALANCE = "Declining Balance";
    public static final String SUM_OF_THE_YEARS_DIGIT = "Sum Of The Years Digit";
    public static final String DOUBLE_DECLINING_BALANCE = "Double Declining Balance";

    public static final String ID = "id";
    public static final String NAME = "name";
}

package com.calvodex.sdpod.v3api.interfaces;

/**
 * Gives the ApiInterface of the product.
 */
public class ApiInterfaceUtil {

    private static final ApiInterface IMPL = new ApiInterfaceImpl();

    public static ApiInterface getApiInterfaceImpl() {
        return IMPL;
    }
}

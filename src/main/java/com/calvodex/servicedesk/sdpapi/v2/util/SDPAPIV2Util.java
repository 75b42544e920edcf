package com.calvodex.servicedesk.sdpapi.v2.util;

import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.Map;

/**
 * Helpers of the older (v2) API.
 */
public class SDPAPIV2Util {

    private static final SDPAPIV2Util INSTANCE = new SDPAPIV2Util();

    public static SDPAPIV2Util getInstance() {
        return INSTANCE;
    }

    /**
     * The call's request, wrapped for one entity input: each field of the input is an attribute
     * of the wrapper, and its status messages are collected in it.
     */
    public SDRequestWrapper getInputAsRequestWrapper(Map<String, Object> entityInput, SDPAPIForm apiForm) {
        SDRequestWrapper wrapper = new SDRequestWrapper(apiForm.getHttpWrapper());
        for (Map.Entry<String, Object> field : entityInput.entrySet()) {
            wrapper.setAttribute(field.getKey(), field.getValue());
        }
        return wrapper;
    }
}

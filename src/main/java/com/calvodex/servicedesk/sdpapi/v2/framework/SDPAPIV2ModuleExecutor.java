package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

/**
 * Base of the older (v2) API's module executors: each runs one call held in its SDPAPIForm.
 */
public abstract class SDPAPIV2ModuleExecutor {

    protected SDPAPIForm apiForm;

    public SDPAPIV2ModuleExecutor(SDPAPIForm apiForm) {
        this.apiForm = apiForm;
    }

    public abstract Object performOperation() throws SDPAPIException, Exception;

    public abstract String[] getDefaultFields() throws Exception;

    public String getSingularModuleName() throws Exception {
        return apiForm.getEntity();
    }

    public Boolean isValidationNeeded() throws Exception {
        return apiForm.isValidationNeeded();
    }
}

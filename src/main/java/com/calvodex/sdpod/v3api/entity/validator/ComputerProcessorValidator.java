/*
 * Requires a computer processor sub-form entry to have a name that passes
 * CommonUtil.isValidString, and throws 4001 on the name field otherwise.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.ComputerProcessorBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.Map;

/**
 * Validation for asset computer processor sub-form
 */
public class ComputerProcessorValidator extends ComputerSubFormValidator {

    public ComputerProcessorValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject bean, APIRequest req) throws Exception {
        boolean valid = super.validate(diff, bean, req);
        ComputerProcessorBean processorBean = (ComputerProcessorBean) bean;
        // The name check runs even when the parent returned false, so a nameless processor always
        // throws rather than returning false.
        if (!CommonUtil.isValidString(processorBean.fetchName(null))) {
            throw new SDPAPIException(4001, "name");
        }
        return valid;
    }
}

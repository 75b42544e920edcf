package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;

import java.util.Map;

/**
 * A new option of a field comes after the field's options: its index follows the request's option_index (the
 * options there before a bulk add, see OptionListener) or, for a single option, AdditionalFieldUtil.getIndexForOption.
 */
public class OptionValidator extends DefaultEntityValidator {

    public OptionValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        super.preProcess(diff, currentBean);
        APIRequest request = APIContext.getAPIRequest();
        if (request.operation == EntityOperation.ADD && !currentBean.has("index")) {
            Object before = request.getTransientValue(AdditionalFieldConstants.OPTION_INDEX);
            long index = before != null ? ((Number) before).longValue() + 1
                    : AdditionalFieldUtil.getIndexForOption(entity.getIdentifierField().getTableName(), request.navigationInfo.getParentId());
            if (before != null) {
                request.setTransientValue(AdditionalFieldConstants.OPTION_INDEX, index);
            }
            currentBean.put("index", index);
        }
    }
}

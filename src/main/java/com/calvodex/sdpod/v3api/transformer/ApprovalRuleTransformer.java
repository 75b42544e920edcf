/*
 * Localizes approval rule names for API output: each field value first goes through the base
 * transformer, and only the "name" field is then passed to the i18n message lookup.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

public class ApprovalRuleTransformer extends EntityTransformer {
    public ApprovalRuleTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
        Object transformedValue = super.getTransformedValue(field, value, listInfo);
        if (field.getName().equals("name")) {
            // The cast requires the base-transformed value of "name" to be a String or null.
            transformedValue = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg((String) transformedValue);
        }
        return transformedValue;
    }
}

package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

import org.json.JSONObject;

/**
 * The transformer of workflow actions, which name fields of another module and the values to set.
 */
public class WFActionTransformer extends DefaultEntityTransformer {

    public WFActionTransformer(Entity entity) {
        super(entity);
    }

    /**
     * The value an action sets for a field of the module, as shown: a reference as the referred
     * entity's partial data, the rest by the field's type.
     */
    protected Object getDisplayValue(Field field, String inputFieldName, Object fieldValue, Entity moduleEntity, Entity ruleModuleEntity) throws Exception {
        if (field == null || fieldValue == null || fieldValue == JSONObject.NULL) {
            return fieldValue;
        }
        Entity refEntity = field.getRefEntity();
        if (refEntity != null) {
            Object id = fieldValue instanceof JSONObject ? ((JSONObject) fieldValue).opt("id") : fieldValue;
            EntityBeanObject partial = id == null ? null : ((PreDefaultEntityHandler) refEntity.getHandlerInstance()).getPartialData(Long.valueOf(id.toString()));
            return partial != null ? partial : fieldValue;
        }
        return getTransformedValue(field, fieldValue, null);
    }
}

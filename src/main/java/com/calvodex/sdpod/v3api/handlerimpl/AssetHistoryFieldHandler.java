package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

public class AssetHistoryFieldHandler extends CachedEntityHandler {
    public AssetHistoryFieldHandler(Entity entity) {
        super(entity);
    }

    /**
     * For a referred entity added "before" the operation, assigns the field's 'id' value
     * from the data object to the new bean object when it has none.
     *
     * @param field
     * @param oldValue
     * @param newValue
     * @param dataObj
     */

    public void modifyReferEntityData(Field field, Object oldValue, Object newValue, DataObject dataObj) throws Exception {
        if (newValue instanceof EntityBeanObject) {
            // Only fields that add their referred entity "before" are handled. A bean that already
            // has an id keeps it. An id read from the data object is set only when it is a valid
            // long.
            if (field != null && field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("before")) {
                EntityBeanObject newBeanObject = (EntityBeanObject) newValue;
                if (newBeanObject.getId() == null) {
                    Long id = CommonUtil.getLong(getValue(dataObj, field));
                    if (CommonUtil.isValidLong(id)) {
                        newBeanObject.setId(id);
                    }
                }
            }
        }
    }

    /**
     * Puts the partial data of the referred entity for reference fields, otherwise the plain value.
     *
     * @param obj     - EntityBeanObject
     * @param colName - name of the field
     * @param value   - type can be string, integer, long, double, boolean, JSONObject, JSONArray etc...
     * @throws Exception
     */
    @Override
    protected void putInPartialObject(EntityBeanObject obj, String colName, Object value) throws Exception {
        // The field is used without a null check, so colName must name a field of this entity.
        Field field = EntityFields.getFieldByName(entity, colName);
        Entity refEntity = field.getRefEntity();
        if (CommonUtil.isValid(refEntity)) {
            Long refEntityID = CommonUtil.getLong(value);
            // An invalid reference id falls through to the plain value, so the raw value is stored
            // instead of partial data.
            if (CommonUtil.isValidLong(refEntityID)) {
                EntityBeanObject refEntityBeanObj = APIFrameworkUtil.getRefEntityPartialData(refEntity, refEntityID);
                obj.put(field, refEntityBeanObj);
                // Returns here so the plain value is not also put for this field.
                return;
            }
        }
        super.putInPartialObject(obj, colName, value);
    }

}

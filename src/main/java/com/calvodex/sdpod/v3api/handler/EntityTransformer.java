package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

import org.json.JSONObject;

import java.util.Map;

/**
 * Turns an entity's stored values into its JSON and back: getTransformedValue and putInJSONObject
 * for each column read, getValueToStore for each JSON value written, transformEntityJSON once the
 * bean of a row is complete, initListRendering before the rows of a list.
 */
public abstract class EntityTransformer {

    protected final Entity entity;

    public EntityTransformer(Entity entity) {
        this.entity = entity;
    }

    /** Before the rows of a list are turned into beans: the rows by their ids. */
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> rawList) throws Exception {
    }

    /** The bean of a row is complete; the transformer may add or change values. */
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
    }

    /** The JSON value of a stored value. */
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
        if (value == null) {
            return JSONObject.NULL;
        }
        Object display = field.getFieldType().getValueToDisplay(value, field);
        return display == null ? JSONObject.NULL : display instanceof Long || display instanceof Integer ? display.toString() : display;
    }

    /** The value to store for a JSON value: a reference by its id, a date (DATE column) as its day, the rest by the field's type. */
    public Object getValueToStore(Field field, Object jsonValue) throws Exception {
        if (jsonValue == null || jsonValue == JSONObject.NULL) {
            return null;
        }
        Object value = field.getFieldType().valueOf(field, jsonValue);
        return field.getFieldType() == FieldType.DATE && value instanceof Long ? new java.sql.Date((Long) value) : value;
    }

    /** Puts the field's value in the bean: a reference as the referred entity's partial data. */
    public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
        Entity refEntity = field.getRefEntity();
        if (refEntity != null) {
            putRefObjectForListView(entityJSON, field, refEntity, refEntity.getIdentifierField(), value, listInfo);
        } else {
            entityJSON.put(field.getName(), getTransformedValue(field, value, listInfo));
        }
    }

    /** The partial data of the record of the entity, or null. */
    protected EntityBeanObject getRefEntityPartialData(Entity refEntity, Long id) throws Exception {
        return id == null ? null : ((PreDefaultEntityHandler) refEntity.getHandlerInstance()).getPartialData(id);
    }

    /** Puts a reference: {"id": .., and the referred entity's primary field}, or null. */
    public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            entityJSON.put(currentField.getName(), JSONObject.NULL);
            return;
        }
        EntityBeanObject partial = ((PreDefaultEntityHandler) refEntity.getHandlerInstance()).getPartialData(Long.valueOf(value.toString()));
        entityJSON.put(currentField.getName(), partial != null ? partial : new JSONObject().put("id", value.toString()));
    }
}

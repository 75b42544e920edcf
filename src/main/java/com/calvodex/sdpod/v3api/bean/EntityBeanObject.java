package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * JSON-backed bean of one entity instance. Keys are the entity's field names; a referred entity is held as
 * a nested EntityBeanObject and a date-time as {"value": millis}. Keys put after creation are tracked as
 * the user-given (changed) keys.
 */
public class EntityBeanObject extends JSONObject implements Cloneable {

    private Entity entity;
    private NavigationInfo parentInfo;
    private boolean partialObject;
    private boolean readOnly;
    private boolean notFilled;
    private final List<String> trackedKeys = new ArrayList<>();

    public EntityBeanObject() {
        super();
    }

    public static EntityBeanObject getNewBeanObject(Entity entity) throws Exception {
        EntityBeanObject bean = entity.getNewBeanObject();
        bean.setBeanEntity(entity);
        return bean;
    }

    public static EntityBeanObject getNewBeanObject(Entity entity, NavigationInfo parentInfo) throws Exception {
        EntityBeanObject bean = getNewBeanObject(entity);
        bean.setParentInfo(parentInfo);
        return bean;
    }

    public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject inputData) throws Exception {
        EntityBeanObject bean = getNewBeanObject(entity);
        if (inputData != null) {
            for (String key : inputData.keySet()) {
                Object value = inputData.opt(key);
                if (value instanceof JSONObject && !(value instanceof EntityBeanObject)) {
                    Field field = entity.getFieldByName(key);
                    Entity refEntity = field != null ? field.getRefEntity() : null;
                    value = refEntity != null ? getNewBeanObject(refEntity, (JSONObject) value) : wrap((JSONObject) value);
                }
                bean.put(key, value);
            }
        }
        return bean;
    }

    public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject inputData, NavigationInfo parentInfo) throws Exception {
        EntityBeanObject bean = getNewBeanObject(entity, inputData);
        bean.setParentInfo(parentInfo);
        return bean;
    }

    private static EntityBeanObject wrap(JSONObject json) {
        EntityBeanObject bean = new EntityBeanObject();
        for (String key : json.keySet()) {
            Object value = json.opt(key);
            bean.put(key, value instanceof JSONObject && !(value instanceof EntityBeanObject) ? wrap((JSONObject) value) : value);
        }
        bean.trackedKeys.clear();
        return bean;
    }

    public Entity getBeanEntity() {
        return entity;
    }

    public void setBeanEntity(Entity entity) {
        this.entity = entity;
    }

    public String getEntityOrRelationName() {
        return entity != null ? entity.getName() : null;
    }

    public NavigationInfo getParentInfo() {
        return parentInfo;
    }

    public void setParentInfo(NavigationInfo parentInfo) {
        this.parentInfo = parentInfo;
    }

    @Override
    public JSONObject put(String key, Object value) {
        if (readOnly) {
            throw new IllegalStateException("Read-only bean object: " + key);
        }
        super.put(key, value);
        insertTrackedKey(key);
        return this;
    }

    public JSONObject put(Field field, Object value) {
        return put(field.getName(), value);
    }

    public Object opt(Field field) {
        return opt(field.getName());
    }

    public Object get(Field field) {
        return get(field.getName());
    }

    public org.json.JSONArray optJSONArray(Field field) {
        return optJSONArray(field.getName());
    }

    public boolean has(Field field) {
        return has(field.getName());
    }

    public boolean isNull(Field field) {
        return isNull(field.getName());
    }

    public Object remove(Field field) {
        return remove(field.getName());
    }

    @Override
    public Object remove(String key) {
        if (readOnly) {
            throw new IllegalStateException("Read-only bean object: " + key);
        }
        return super.remove(key);
    }

    public Long getId() {
        return optLongObject("id", null);
    }

    public EntityBeanObject setId(Long id) {
        put("id", id);
        return this;
    }

    /**
     * A reference to the record of the named entity with the id: a bean of that entity holding the id.
     */
    public EntityBeanObject getRefEntityObjectForID(String refEntityName, Long id) {
        Entity refEntity = Entity.getByName(refEntityName);
        EntityBeanObject refBean = refEntity != null ? refEntity.getNewBeanObject() : new EntityBeanObject();
        refBean.setBeanEntity(refEntity);
        refBean.setId(id);
        refBean.getTrackedJSONKeys().clear();
        return refBean;
    }

    public Long getIDForRefEntity(EntityBeanObject refBean) {
        return refBean == null ? null : refBean.getId();
    }

    public EntityBeanObject getEntityBeanObject(String key) {
        Object value = opt(key);
        if (value instanceof EntityBeanObject) {
            return (EntityBeanObject) value;
        }
        return value instanceof JSONObject ? wrap((JSONObject) value) : null;
    }

    public EntityBeanObject getEntityBeanObject(Field field) {
        return getEntityBeanObject(field.getName());
    }

    public Long getDateTimeValue(JSONObject value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        return value.optLongObject("value", null);
    }

    public Long getDateTimeValue(String key) {
        Object value = opt(key);
        if (value instanceof JSONObject) {
            return getDateTimeValue((JSONObject) value);
        }
        return value == null || value == JSONObject.NULL ? null : optLongObject(key, null);
    }

    public void setDateTimeValue(String key, Long value) {
        if (value == null) {
            put(key, JSONObject.NULL);
        } else {
            put(key, new JSONObject().put("value", value));
        }
    }

    public void setDateTimeValue(Field field, Long value) {
        setDateTimeValue(field.getName(), value);
    }

    public boolean isPartialObject() {
        return partialObject;
    }

    public void setPartialObject(boolean partialObject) {
        this.partialObject = partialObject;
    }

    public void setNotFilled(boolean notFilled) {
        this.notFilled = notFilled;
    }

    public void markreadonly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void insertTrackedKey(String key) {
        if (!trackedKeys.contains(key)) {
            trackedKeys.add(key);
        }
    }

    public List<String> getTrackedJSONKeys() {
        return trackedKeys;
    }

    public boolean isUserGivenField(String key) {
        return trackedKeys.contains(key);
    }

    /**
     * A copy of this bean (keys, entity, navigation); nested beans are shared.
     */
    @Override
    public EntityBeanObject clone() {
        EntityBeanObject copy;
        try {
            copy = getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            copy = new EntityBeanObject();
        }
        for (String key : keySet()) {
            copy.put(key, opt(key));
        }
        copy.entity = entity;
        copy.parentInfo = parentInfo;
        copy.partialObject = partialObject;
        copy.trackedKeys.clear();
        copy.trackedKeys.addAll(trackedKeys);
        return copy;
    }

    public void merge(JSONObject other) {
        if (other != null) {
            for (String key : other.keySet()) {
                put(key, other.opt(key));
            }
        }
    }

    /**
     * The referred bean under key when it is of the given type, else alt.
     */
    protected <B extends JSONObject> B ref(String key, Class<B> type, B alt) {
        Object value = opt(key);
        return type.isInstance(value) ? type.cast(value) : alt;
    }

    protected Long refID(String key, Long alt) {
        Object value = opt(key);
        if (value instanceof JSONObject) {
            Long id = ((JSONObject) value).optLongObject("id", null);
            return id != null ? id : alt;
        }
        return alt;
    }

    protected void setRef(String key, Long id) {
        if (id == null) {
            put(key, JSONObject.NULL);
        } else {
            EntityBeanObject refBean = new EntityBeanObject();
            refBean.put("id", id);
            put(key, refBean);
        }
    }
}

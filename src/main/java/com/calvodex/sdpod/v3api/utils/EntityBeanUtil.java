package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Beans of stored records by id, bean differences, and field checks on beans.
 */
public class EntityBeanUtil {

    private static final Logger LOGGER = Logger.getLogger(EntityBeanUtil.class.getName());

    /**
     * The bean of the entity's record with the id, read through the entity's handler; a bean holding only
     * the id when the record cannot be read.
     */
    public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
        if (entity == null) {
            throw new IllegalArgumentException("No entity for the object " + id);
        }
        APIHandler handler = EntityLocator.getEntityHandler(entity);
        if (id != null && handler instanceof DefaultEntityHandler) {
            try {
                EntityBeanObject bean = ((DefaultEntityHandler) handler).get(id);
                if (bean != null) {
                    return bean;
                }
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Record " + id + " of " + entity.getName() + " not read", e);
            }
        }
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        bean.setId(id);
        bean.setPartialObject(true);
        bean.getTrackedJSONKeys().clear();
        return bean;
    }

    public static EntityBeanObject getTempObject(String entityName, Long id) throws Exception {
        return getTempObject(Entity.getByName(entityName), id);
    }

    /**
     * The keys whose values differ between the old and the new bean; without an old bean every key of
     * the new one.
     */
    public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) {
        Map<String, FieldDiff> diff = new LinkedHashMap<>();
        if (newBean == null) {
            return diff;
        }
        for (String key : newBean.keySet()) {
            Object newValue = newBean.opt(key);
            Object oldValue = oldBean != null ? oldBean.opt(key) : null;
            if (!same(oldValue, newValue)) {
                diff.put(key, new FieldDiff(key, oldValue, newValue));
            }
        }
        return diff;
    }

    private static boolean same(Object oldValue, Object newValue) {
        if (oldValue == null || oldValue == JSONObject.NULL) {
            return newValue == null || newValue == JSONObject.NULL;
        }
        if (oldValue instanceof JSONObject && newValue instanceof JSONObject) {
            JSONObject oldObject = (JSONObject) oldValue;
            JSONObject newObject = (JSONObject) newValue;
            if (oldObject.has("id") || newObject.has("id")) {
                return Objects.equals(String.valueOf(oldObject.opt("id")), String.valueOf(newObject.opt("id")));
            }
            if (oldObject.has("value") || newObject.has("value")) {
                return Objects.equals(String.valueOf(oldObject.opt("value")), String.valueOf(newObject.opt("value")));
            }
            return oldObject.similar(newObject);
        }
        if (oldValue instanceof Number && newValue instanceof Number) {
            return ((Number) oldValue).doubleValue() == ((Number) newValue).doubleValue();
        }
        return String.valueOf(oldValue).equals(String.valueOf(newValue));
    }

    /**
     * False when the field is read-only and the bean was given a value for it.
     */
    public static boolean doReadOnlyCheck(Field field, EntityBeanObject bean) {
        return field == null || !field.isReadOnly() || bean == null || !bean.isUserGivenField(field.getName());
    }
}

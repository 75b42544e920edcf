package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The input of a request: the input_data JSON ({entity name: {...}} for one entity,
 * {plural: [...]} for a bulk write, {"list_info": {...}} for a list), the ids named in the URL or
 * the ids parameter, the request parameters and uploaded files, and the bean being written.
 */
public class InputData {

    private JSONObject inputJSON;
    private Entity entity;
    private Long entityId;
    private Long[] entityIDs;
    private Long currentEntityID;
    private boolean trackInputKeys;
    private EntityBeanObject currentBeanObject;
    private EntityBeanObject[] beansInInput;
    /** The list_info of a list request; null for other requests. */
    public ListInfo listInfoObj;
    private Map<String, String[]> params = new HashMap<>();
    private List fileList = new ArrayList<>();
    private final Map<String, Object> transientValues = new HashMap<>();

    public InputData(Entity entity) {
        this(new JSONObject(), entity, null);
    }

    /** For a list: the list_info JSON of the entity's list. */
    public InputData(Entity entity, JSONObject listInfoJSON) {
        this(new JSONObject().put("list_info", listInfoJSON), entity, null);
    }

    public InputData(JSONObject inputJSON, Entity entity, Long entityId) {
        this(inputJSON, entity, entityId, false);
    }

    /**
     * The JSON is either the whole input_data or the entity's own object (one whose keys are all
     * fields of the entity); the latter is wrapped under the entity's name.
     */
    public InputData(JSONObject inputJSON, Entity entity, Long entityId, boolean trackInputKeys) {
        this.entity = entity;
        this.entityId = entityId;
        this.currentEntityID = entityId;
        this.trackInputKeys = trackInputKeys;
        JSONObject json = inputJSON != null ? inputJSON : new JSONObject();
        if (entity != null && !json.has(entity.getName()) && !json.has(entity.getPluralName()) && !json.has("list_info")
                && !json.isEmpty() && json.keySet().stream().allMatch(key -> entity.getFieldByName(key) != null)) {
            json = new JSONObject().put(entity.getName(), json);
        }
        this.inputJSON = json;
        if (json.has("list_info")) {
            this.listInfoObj = new ListInfo(json.getJSONObject("list_info"));
        }
    }

    /** For a bulk write: the entities' objects, put under the entity's plural. */
    public InputData(JSONArray entities, Entity entity, Long entityId, boolean trackInputKeys) {
        this(new JSONObject().put(entity.getPluralName(), entities), entity, entityId, trackInputKeys);
    }

    public InputData(JSONObject inputJSON, JSONObject unused, Entity entity, Long entityId, boolean trackInputKeys) {
        this(inputJSON, entity, entityId, trackInputKeys);
    }

    /** Keeps the input as it was given: an operation's own input (reschedule's {"start_time": ..}) is not a record's. */
    void keepInputAsGiven(JSONObject given) {
        this.inputJSON = given;
    }

    public Entity getEntity() {
        return entity;
    }

    public JSONObject getInputJSON() {
        return inputJSON;
    }

    /** The entity's own object in the input, or null; a whole input handed on under the entity's name (an inner bulk update's) gives the object in it. */
    public JSONObject getEntityJSON() {
        JSONObject own = entity == null ? null : inputJSON.optJSONObject(entity.getName());
        return own != null && own.length() == 1 && entity.getFieldByName(entity.getName()) == null && own.has(entity.getName()) ? own.optJSONObject(entity.getName()) : own;
    }

    /** The entity's objects of a bulk write ({plural: [...]}) or null. */
    public JSONArray getEntityJSONArray() {
        return entity == null ? null : inputJSON.optJSONArray(entity.getPluralName());
    }

    /** A write of several objects, or a request on the ids it names (the ids parameter; one or more). */
    public boolean isBulk() {
        return getEntityJSONArray() != null || entityIDs != null;
    }

    /** The entity's object in the input as a bean of the entity, or null. */
    public EntityBeanObject getBeanObjectInInput() {
        return getEntityJSON() == null ? null : getBeanObjectArrayInInput()[0];
    }

    /** The entity's objects in the input as beans, made once: what is set on them before the write is written. */
    public EntityBeanObject[] getBeanObjectArrayInInput() {
        if (beansInInput != null && beansInInput.length > 0) {
            return beansInInput;
        }
        JSONArray arr = getEntityJSONArray();
        if (arr == null) {
            JSONObject single = getEntityJSON();
            return beansInInput = single == null ? new EntityBeanObject[0] : new EntityBeanObject[]{toBean(single)};
        }
        beansInInput = new EntityBeanObject[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            beansInInput[i] = toBean(arr.getJSONObject(i));
        }
        return beansInInput;
    }

    /** The entity's bean of the JSON; the object of a field referring to an entity is a bean of that entity. */
    private EntityBeanObject toBean(JSONObject json) {
        EntityBeanObject bean = entity.getNewBeanObject();
        for (String key : json.keySet()) {
            Object value = json.get(key);
            com.calvodex.sdpod.v3api.entity.Field field = entity.getFieldByName(key);
            Entity ref = field != null && value instanceof JSONObject ? field.getRefEntity() : null;
            if (ref != null) {
                EntityBeanObject refBean = ref.getNewBeanObject();
                for (String refKey : ((JSONObject) value).keySet()) {
                    Object refValue = ((JSONObject) value).get(refKey);
                    refBean.put(refKey, "id".equals(refKey) && refValue instanceof Number ? refValue.toString() : refValue); // an id is text, as the beans read it
                }
                value = refBean;
            }
            bean.put(key, value);
        }
        return bean;
    }

    public EntityBeanObject getCurrentBeanObject() {
        return currentBeanObject;
    }

    public void setCurrentBeanObject(EntityBeanObject bean) {
        this.currentBeanObject = bean;
    }

    /** The bean that stands for the input: the one written. */
    public void setEntityBeanObject(EntityBeanObject bean) {
        this.currentBeanObject = bean;
        this.beansInInput = new EntityBeanObject[]{bean};
    }

    /** The list_info of the input, or null when none was sent (not a list). */
    public ListInfo getListInfo() {
        return listInfoObj;
    }

    public void setListInfo(ListInfo listInfo) {
        this.listInfoObj = listInfo;
        if (listInfo != null) {
            inputJSON.put("list_info", listInfo.getListInfo());
        }
    }

    public JSONObject getListInfoJSON() {
        return listInfoObj != null ? listInfoObj.getListInfo() : new JSONObject();
    }

    public String getContextParam() {
        String context = inputJSON.optString("context", null);
        if (context == null && params.get("context") != null) {
            context = params.get("context")[0];
        }
        return context;
    }

    /** The ids the request is about: from the URL, or from the ids parameter of a bulk request. */
    public Long[] getEntityIDs() {
        if (entityIDs != null) {
            return entityIDs;
        }
        return entityId == null ? new Long[0] : new Long[]{entityId};
    }

    public void setEntityIDs(Long[] ids) {
        this.entityIDs = ids;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
        this.currentEntityID = entityId;
    }

    public Long getCurrentEntityID() {
        return currentEntityID;
    }

    public void setCurrentEntityID(Long id) {
        this.currentEntityID = id;
    }

    public Map<String, String[]> getParams() {
        return params;
    }

    public void setParams(Map<String, String[]> params) {
        this.params = params != null ? params : new HashMap<>();
    }

    /** The files uploaded with the request. */
    public List getFileList() {
        return fileList;
    }

    public void setFileList(List fileList) {
        this.fileList = fileList;
    }

    /** The names of the include parameter (comma separated). */
    public List<String> getInclude() {
        String[] include = params.get("include");
        if (include == null || include.length == 0) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        for (String s : include[0].split(",")) {
            list.add(s.trim());
        }
        return list;
    }

    public boolean isKeyInInclude(String key) {
        return getInclude().contains(key);
    }

    public boolean isIncludeInactiveValueEnabled() {
        return isKeyInInclude("inactive") || getListInfoJSON().optBoolean("include_inactive", false);
    }

    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }

    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    @Override
    public String toString() {
        return inputJSON.toString();
    }
}

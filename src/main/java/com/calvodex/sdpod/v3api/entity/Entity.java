package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * An entity of the v3 API as the entity registry (/v3api/entities.json, read by EntityLocator)
 * describes it: name and plural, table and key column, fields, and its handler, validator,
 * listeners, transformer and bean classes (the framework's defaults where none is named).
 */
public class Entity {

    protected final String name;
    protected final JSONObject def;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private APIHandler handler;
    private List<EntityListener> listeners;
    private final Map<EntityListener, List<Object>> listenerEvents = new HashMap<>();

    public Entity(String name, JSONObject def) {
        this.name = name;
        this.def = def;
        JSONArray arr = def.optJSONArray("fields");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                Field f = createField(arr.getJSONObject(i));
                fields.put(f.getName(), f);
            }
        }
    }

    protected Field createField(JSONObject fieldJSON) {
        return new Field(this, fieldJSON, null);
    }

    public static Entity getByName(String name) {
        return EntityLocator.getEntity(name);
    }

    public static Entity getByPath(String path) {
        return EntityLocator.getEntityByPath(path);
    }

    /** The module entity of that module id ("module_id" in the registry, else its EntityDefinition row), or null. */
    public static Entity getById(Long moduleId) {
        for (Entity e : EntityLocator.getAllEntities()) {
            if (moduleId != null && e.def.has("module_id") && e.def.getLong("module_id") == moduleId) {
                return e;
            }
        }
        return SDModuleUtil.getModuleDetails(moduleId);
    }

    /** The status code of the entity's named error ("error_codes" in the registry; 4000 by default). */
    public int getErrorCode(String errorName) {
        JSONObject codes = def.optJSONObject("error_codes");
        return codes != null ? codes.optInt(errorName, 4000) : 4000;
    }

    /** The name of the entity's personality (the entity it presents itself as), or null. */
    public String getPersonalityName() {
        return def.optString("personality", null);
    }

    public JSONObject getDefinition() {
        return def;
    }

    public String getName() {
        return name;
    }

    public String getPluralName() {
        return def.optString("plural", name + "s");
    }

    /** The name of the entity in URLs: its plural. */
    public String getPath() {
        return getPluralName();
    }

    public String getDisplayValue() {
        return def.optString("display_name", name);
    }

    public String getGroup() {
        return def.optString("group", null);
    }

    public String getTableName() {
        return def.optString("table", null);
    }

    public String getKeyColumn() {
        return def.optString("key", null);
    }

    /**
     * How the table joins in when not on the key ("joins": [from table, its column, table, column]), or null: its
     * rows belong to other records (the entity's fields there are read through the join and not written).
     */
    public JSONArray getJoin(String tableName) {
        JSONArray joins = def.optJSONArray("joins");
        for (int i = 0; joins != null && i < joins.length(); i++) {
            if (joins.getJSONArray(i).getString(2).equals(tableName)) {
                return joins.getJSONArray(i);
            }
        }
        return null;
    }

    /** The column of another table of the entity that holds the entity's key ("table_keys", else the key's name). */
    public String getKeyColumn(String tableName) {
        JSONObject keys = def.optJSONObject("table_keys");
        return keys != null && keys.has(tableName) ? keys.getString(tableName) : getKeyColumn();
    }

    public String getCacheKey() {
        return "v3api_entity_" + name;
    }

    public boolean isCacheable() {
        return def.optBoolean("cacheable", false);
    }

    public boolean isDynamicEntity() {
        return false;
    }

    public boolean isSubForm() {
        return def.optBoolean("sub_form", false);
    }

    public boolean isHistoryNeeded() {
        return getHistoryTable() != null;
    }

    public boolean isSubEntityHistoryNeeded() {
        return getHistory().optBoolean("sub_entities", false);
    }

    /** The registry's "history": {table, diff_table, fk_column, columns, diff_columns, sub_entities}; empty without one. */
    private JSONObject getHistory() {
        return def.optJSONObject("history") != null ? def.getJSONObject("history") : new JSONObject();
    }

    public String getHistoryTable() {
        return getHistory().optString("table", null);
    }

    public String getHistoryDiffTable() {
        return getHistory().optString("diff_table", null);
    }

    public String getHistoryFKCol() {
        return getHistory().optString("fk_column", null);
    }

    /** The parent entity: the registry's "parent" (sub-forms), else the one it is built on ("template": a module's). */
    public Entity getParentEntity() {
        String parent = def.optString("parent", def.optString("template", null));
        return parent == null ? null : getByName(parent);
    }

    /** Whether this entity is the named one or one of its descendants (a module built on it). */
    public boolean isA(String entityName) {
        for (Entity e = this; e != null && entityName != null; e = e.getParentEntity()) {
            if (e.name.equals(entityName)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDescendantOf(Entity other) {
        for (Entity e = getParentEntity(); e != null; e = e.getParentEntity()) {
            if (e.equals(other)) {
                return true;
            }
        }
        return false;
    }

    /** The entity as the record of that id is (see DynamicEntity): this one. */
    public Entity ofRecord(Long id) throws Exception {
        return this;
    }

    public List<Field> getFields() {
        return new ArrayList<>(fields.values());
    }

    public Map<String, Field> getFieldMap() {
        return fields;
    }

    public Field getFieldByName(String fieldName) {
        return fields.get(fieldName);
    }

    public Field getIdentifierField() {
        for (Field f : fields.values()) {
            if (f.isIdentifier()) {
                return f;
            }
        }
        return fields.get("id");
    }

    /** The tables of the entity's own columns, its table first. */
    public List<String> getAllTables() {
        LinkedHashSet<String> tables = new LinkedHashSet<>();
        if (getTableName() != null) {
            tables.add(getTableName());
        }
        for (Field f : fields.values()) {
            if (f.getColumnName() != null && f.getTableName() != null && !f.isCollection()) {
                tables.add(f.getTableName());
            }
        }
        return new ArrayList<>(tables);
    }

    public List<String> getAllTablesForListView() {
        return getAllTables();
    }

    public List<String> getAllTablesForGetOperation() {
        return getAllTables();
    }

    public synchronized APIHandler getHandlerInstance() {
        if (handler == null) {
            handler = (APIHandler) EntityLocator.newInstanceOrDefault(def.optString("handler", EntityLocator.DEFAULT_HANDLER), EntityLocator.DEFAULT_HANDLER, this);
        }
        return handler;
    }

    /** A new transformer of the entity (transformers keep state while a list is rendered). */
    public EntityTransformer getTransformer() {
        return (EntityTransformer) EntityLocator.newInstanceOrDefault(def.optString("transformer", EntityLocator.DEFAULT_TRANSFORMER), EntityLocator.DEFAULT_TRANSFORMER, this);
    }

    /** A new validator of the entity. */
    public DefaultEntityValidator getValidator() {
        return (DefaultEntityValidator) EntityLocator.newInstanceOrDefault(def.optString("validator", EntityLocator.DEFAULT_VALIDATOR), EntityLocator.DEFAULT_VALIDATOR, this);
    }

    public synchronized List<EntityListener> getListeners() {
        if (listeners == null) {
            List<EntityListener> list = new ArrayList<>();
            JSONArray arr = def.optJSONArray("listeners");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject only = arr.optJSONObject(i); // {"class", "events"}: a listener of those writes only
                Object listener = EntityLocator.newInstanceOrDefault(only != null ? only.getString("class") : arr.getString(i), null, this);
                if (listener != null) {
                    list.add((EntityListener) listener);
                    if (only != null) {
                        listenerEvents.put((EntityListener) listener, only.getJSONArray("events").toList());
                    }
                }
            }
            listeners = list;
        }
        return listeners;
    }

    /** The listeners of a write of the type ("add", "update", "delete" in the registry). */
    public List<EntityListener> getListeners(EventType type) {
        List<EntityListener> list = new ArrayList<>(getListeners());
        list.removeIf(l -> listenerEvents.containsKey(l) && !listenerEvents.get(l).contains(type.name().toLowerCase()));
        return list;
    }

    /** A new, empty bean of the entity's bean class ("bean" in the registry, else EntityBeanObject). */
    public EntityBeanObject getNewBeanObject() {
        String beanClass = def.optString("bean", null);
        EntityBeanObject bean = beanClass == null ? new EntityBeanObject()
                : (EntityBeanObject) EntityLocator.newInstanceOrDefault(beanClass, EntityBeanObject.class.getName(), null);
        bean.setBeanEntity(this);
        return bean;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Entity && ((Entity) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}

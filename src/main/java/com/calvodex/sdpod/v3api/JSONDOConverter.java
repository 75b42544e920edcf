package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Between an entity's JSON and its rows: the rows to write for the current bean of a request, the
 * bean of the rows read, and the list of a sub-entity under its parent.
 */
public class JSONDOConverter {

    /**
     * The rows to add for the request's current bean: the entity's row, a row of each table of its
     * "table_keys" and a row of each other
     * table that holds fields of the bean, keyed alike (the new key given); values through the entity's transformer.
     */
    public static DataObject convertToDO(APIRequest apiRequest) throws Exception {
        Entity entity = apiRequest.entity;
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject() != null ? apiRequest.inputData.getCurrentBeanObject()
                : apiRequest.inputData.getBeanObjectInInput();
        DataObject dobj = new WritableDataObject();
        Row main = new Row(entity.getTableName());
        Map<String, Row> rows = new LinkedHashMap<>();
        rows.put(entity.getTableName(), main);
        JSONObject tableKeys = entity.getDefinition().optJSONObject("table_keys");
        for (String table : tableKeys != null ? tableKeys.keySet() : Collections.<String>emptySet()) {
            if (isMappingTable(entity, table) || !isGiven(entity, table, bean, apiRequest.navigationInfo)) {
                continue;
            }
            Row row = new Row(table);
            row.set(tableKeys.getString(table), main.get(entity.getKeyColumn()));
            rows.put(table, row);
        }
        EntityTransformer transformer = entity.getTransformer();
        for (Field field : entity.getFields()) {
            if (isMappingField(entity, field) && bean != null && bean.has(field.getName())) {
                addMappingRows(dobj, entity, field, bean.get(field.getName()), main.get(entity.getKeyColumn()));
            }
            if (field.getColumnName() == null || field.isIdentifier() || field.isCollection() || bean == null || !bean.has(field.getName())
                    || entity.getJoin(field.getTableName()) != null) {
                continue;
            }
            Row row = rows.get(field.getTableName());
            if (row == null) {
                row = new Row(field.getTableName());
                row.set(entity.getKeyColumn(field.getTableName()), main.get(entity.getKeyColumn()));
                rows.put(field.getTableName(), row);
            }
            row.set(field.getColumnName(), transformer.getValueToStore(field, bean.get(field.getName())));
        }
        for (Field holder : EntityFields.getUDFHolderFields(entity)) { // the user-defined fields' values, in the holder's table
            if (bean != null && bean.optJSONObject(holder.getName()) != null) {
                Row row = rows.computeIfAbsent(holder.getTableName(), table -> new Row(table));
                row.set(entity.getKeyColumn(holder.getTableName()), main.get(entity.getKeyColumn()));
                UDFValueHandler.setValues(holder, bean.getJSONObject(holder.getName()), row, transformer);
            }
        }
        for (Row row : rows.values()) {
            dobj.addRow(row);
        }
        // the new key exists before the handler copies it into other rows
        return DataAccess.fillGeneratedValues(dobj);
    }

    /**
     * Whether the table of the "table_keys" gets a row: the bean (or the parent it is added under) gives one of the
     * entity's fields stored there, or the entity has none there (a row of the key alone).
     */
    private static boolean isGiven(Entity entity, String table, JSONObject bean, NavigationInfo parent) {
        boolean hasFields = false;
        for (Field field : entity.getFields()) {
            if (table.equals(field.getTableName()) && field.getColumnName() != null) {
                hasFields = true;
                if (bean != null && bean.has(field.getName()) || parent != null && parent.getParentEntity() != null
                        && parent.getParentEntity().getName().equals(field.getRefEntityName())) {
                    return true;
                }
            }
        }
        return !hasFields;
    }

    /**
     * Whether the field is a collection of references held in a mapping table of its own (its table
     * is neither the entity's nor the referred entity's): one row a reference, keyed by the entity.
     */
    public static boolean isMappingField(Entity entity, Field field) {
        Entity ref = field.isCollection() && field.getColumnName() != null ? field.getRefEntity() : null;
        return ref != null && field.getTableName() != null && !field.getTableName().equals(entity.getTableName())
                && !field.getTableName().equals(ref.getTableName());
    }

    private static boolean isMappingTable(Entity entity, String table) {
        for (Field field : entity.getFields()) {
            if (table.equals(field.getTableName()) && isMappingField(entity, field)) {
                return true;
            }
        }
        return false;
    }

    /** A row of the field's mapping table for each reference ({"id": ..} or the id) of the value. */
    public static void addMappingRows(DataObject dobj, Entity entity, Field field, Object value, Object key) throws Exception {
        if (!(value instanceof JSONArray)) {
            return;
        }
        for (Object element : (JSONArray) value) {
            Object id = element instanceof JSONObject ? ((JSONObject) element).opt("id") : element;
            Row row = new Row(field.getTableName());
            row.set(entity.getKeyColumn(field.getTableName()), key);
            row.set(field.getColumnName(), id == null ? null : Long.valueOf(id.toString()));
            Object primary = APIContext.getAPIRequest() != null ? APIContext.getAPIRequest().getTransientValue("primaryImages") : null;
            if (primary != null && java.util.Arrays.asList(primary.toString().split("\\|")).contains(field.getName() + ":" + id)) {
                row.set("PRIMARY", true); // the image field's primary image, which ImageTransformer marks
            }
            dobj.addRow(row);
        }
    }

    /** The bean of the entity's (first) row in the data object, transformed. */
    public static EntityBeanObject convertToJSON(DataObject dobj, Entity entity, APIRequest apiRequest) throws Exception {
        EntityTransformer transformer = entity.getTransformer();
        EntityBeanObject bean = rowToBean(entity, dobj, dobj.getFirstRow(entity.getTableName()), null, transformer);
        transformer.transformEntityJSON(bean, null, null, apiRequest != null ? apiRequest.navigationInfo : null);
        return bean;
    }

    /**
     * The bean of a row of the entity's table (and of the rows of its other tables with the same key);
     * outside a list, each collection field holds the records of its entity that refer to this one.
     */
    public static EntityBeanObject rowToBean(Entity entity, DataObject dobj, Row mainRow, ListInfo listInfo, EntityTransformer transformer) throws Exception {
        EntityBeanObject bean = entity.getNewBeanObject();
        Object id = mainRow.get(entity.getKeyColumn());
        List<String> required = listInfo != null ? listInfo.getRequiredFields() : null;
        for (Field field : entity.getFields()) {
            if (field.getColumnName() == null || field.isCollection() || field.isEncrypted()) {
                continue;
            }
            if (required != null && !field.isIdentifier() && !required.contains(field.getName())) {
                continue;
            }
            Row row = mainRow;
            if (!entity.getTableName().equals(field.getTableName())) {
                JSONArray join = entity.getJoin(field.getTableName());
                Object joinValue = join == null ? id : dobj.containsTable(join.getString(0)) && join.getString(0).equals(entity.getTableName()) ? mainRow.get(join.getString(1)) : null;
                row = dobj.containsTable(field.getTableName()) && joinValue != null
                        ? dobj.getRow(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), join == null ? entity.getKeyColumn(field.getTableName()) : join.getString(3)), joinValue, QueryConstants.EQUAL))
                        : null;
            }
            transformer.putInJSONObject(bean, field, row == null ? null : row.get(field.getColumnName()), listInfo);
        }
        for (Field holder : EntityFields.getUDFHolderFields(entity)) {
            // udf_fields.<name> asks for the holder too
            if (required == null || required.contains(holder.getName()) || required.stream().anyMatch(r -> r.startsWith(holder.getName() + "."))) {
                Row row = entity.getTableName().equals(holder.getTableName()) ? mainRow : dobj.containsTable(holder.getTableName())
                        ? dobj.getRow(holder.getTableName(), new Criteria(Column.getColumn(holder.getTableName(), entity.getKeyColumn(holder.getTableName())), id, QueryConstants.EQUAL)) : null;
                bean.put(holder.getName(), UDFValueHandler.getValues(holder, row, transformer, listInfo));
            }
        }
        if (listInfo == null && id != null) {
            for (Field field : entity.getFields()) {
                Entity child = field.isCollection() ? field.getRefEntity() : null;
                if (child != null && refersTo(child, entity)) {
                    // the records under this one, which read it as their parent
                    NavigationInfo parent = new NavigationInfo(entity, Long.valueOf(id.toString()), field, null);
                    parent.setParentBean(bean);
                    bean.put(field.getName(), getChildEntityList(child, parent, null));
                }
            }
        }
        return bean;
    }

    /**
     * The new records (objects without an id) that a collection field of the parent holds for a
     * child entity that refers to the parent; they are added under the parent after its write. Null
     * when the value holds none (a list of references by id).
     */
    public static JSONArray getNestedRecords(Entity parent, Field field, Object value) {
        if (!isOwnRecords(parent, field, value)) {
            return null;
        }
        JSONArray records = new JSONArray();
        for (Object element : (JSONArray) value) {
            if (element instanceof JSONObject && !((JSONObject) element).has("id")) {
                records.put(element);
            }
        }
        return records.length() == 0 ? null : records;
    }

    /**
     * Whether the value of a stored reference (not a collection) to an entity of another table is a new
     * record of it, written with the referring one: an object without an id that holds more than the
     * referred entity's primary field (a reference names the id or the primary field only).
     */
    public static boolean isNestedRecord(Entity entity, Field field, Object value) {
        Entity ref = field.isCollection() || field.getColumnName() == null ? null : field.getRefEntity();
        if (ref == null || !(value instanceof JSONObject) || ((JSONObject) value).has("id") || ref.getTableName().equals(entity.getTableName())
                || !(ref.getHandlerInstance() instanceof DefaultEntityHandler)) {
            return false;
        }
        Field primary = ((DefaultEntityHandler) ref.getHandlerInstance()).getPrimaryField(ref);
        return ((JSONObject) value).keySet().stream().anyMatch(key -> primary == null || !key.equals(primary.getName()));
    }

    /** Whether the value is a list of records of a collection field whose child entity refers to the parent. */
    public static boolean isOwnRecords(Entity parent, Field field, Object value) {
        return field.isCollection() && field.getRefEntity() != null && value instanceof JSONArray && refersTo(field.getRefEntity(), parent);
    }

    /** Whether the child entity has a stored field referring to the parent entity (or to one it is built on). */
    static boolean refersTo(Entity child, Entity parent) {
        for (Field f : child.getFields()) {
            if (parent.isA(f.getRefEntityName()) && f.getColumnName() != null && !f.isCollection()) {
                return true;
            }
        }
        return false;
    }

    /** The request's transient value of records embedded in their parent's (a list read, or new records written, with it). */
    public static final String EMBEDDED = "embedded_in_parent";

    /**
     * The records of the child entity under the parent of the navigation (a page of 100 from the list's start), as their
     * fields are read: the parent's transformer shapes them, not the child's own transformEntityJSON.
     */
    public static JSONArray getChildEntityList(Entity childEntity, NavigationInfo navigationInfo, ListInfo listInfo) throws Exception {
        APIRequest request = APIRequest.getInstance(new InputData(childEntity), navigationInfo, false, EntityOperation.GET, true, APIContext.getLoggedInUserId());
        request.setTransientValue(EMBEDDED, Boolean.TRUE);
        ListInfo info = listInfo != null ? listInfo : new ListInfo(1, 100);
        return ((DefaultEntityHandler) childEntity.getHandlerInstance()).getList(info, request).getRows();
    }
}

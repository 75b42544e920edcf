package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The handler of entities built on modules (DynamicEntity): records can be moved to the trash
 * (the registry's "trash_column") and are then left out of lists; module fields come from the
 * registry like the others.
 */
public class DynamicEntityHandler extends PartialDataHandler {

    public DynamicEntityHandler(Entity entity) {
        super(entity);
    }

    /** Leaves trashed records out of lists unless asked for them. */
    @Override
    public void applyEntityScope(com.adventnet.ds.query.SelectQuery query) {
        super.applyEntityScope(query);
        Criteria trash = getCriteriaForTrashEntities(true);
        if (trash != null) {
            query.setCriteria(mergeAnd(query.getCriteria(), trash));
        }
    }

    /** The criteria of the records out of the trash (excludeTrashCriteria) or in it; null without a trash column. */
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        String column = entity.getDefinition().optString("trash_column", null);
        if (column == null) {
            return null;
        }
        Column col = Column.getColumn(getTableName(), column);
        return excludeTrashCriteria ? new Criteria(col, Boolean.TRUE, QueryConstants.NOT_EQUAL).or(new Criteria(col, null, QueryConstants.EQUAL))
                : new Criteria(col, Boolean.TRUE, QueryConstants.EQUAL);
    }

    public boolean isTrashedInstance(EntityBeanObject bean) {
        String column = entity.getDefinition().optString("trash_column", null);
        if (column == null || bean == null) {
            return false;
        }
        for (Field f : entity.getFields()) {
            if (column.equals(f.getColumnName())) {
                return bean.optBoolean(f.getName(), false);
            }
        }
        return false;
    }

    /** The convenience operations of the module's workflows (the registry's "workflow_operations"). */
    public List<String> getWorkFlowConvenienceOperations() {
        List<String> ops = new ArrayList<>();
        JSONArray arr = entity.getDefinition().optJSONArray("workflow_operations");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            ops.add(arr.getString(i));
        }
        return ops;
    }

    /** The bean's value for the placeholder (a field path such as "site.name"), URL-encoded when asked. */
    protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
        Object cur = entityObj;
        for (String part : colName.split("\\.")) {
            cur = cur instanceof JSONObject ? ((JSONObject) cur).opt(part) : null;
        }
        if (cur instanceof JSONObject) {
            JSONObject obj = (JSONObject) cur;
            cur = obj.has("name") ? obj.opt("name") : obj.has("display_value") ? obj.opt("display_value") : obj.opt("value");
        }
        String value = cur == null || cur == JSONObject.NULL ? "" : cur.toString();
        return encode ? URLEncoder.encode(value, StandardCharsets.UTF_8.name()) : value;
    }

    /** Whether a child entity's changes get diff rows in the history. */
    protected boolean diffEntryNeeded(Entity childEntity) {
        return childEntity != null && childEntity.isSubEntityHistoryNeeded();
    }

    protected boolean includeChildFields(Field f, Field childfield, InputData inputData, NavigationInfo parentInfo) {
        return includeChildFields(f, childfield, inputData);
    }

    protected String getColumnNameForHistoryDiff(Field field) {
        return field.getColumnName() != null ? field.getColumnName() : field.getName();
    }

    /** The name of the module record (the module's entity of that name) of the id, or null. */
    public String getParentNameForGivenModule(String module, Long moduleId, String entityName) {
        Entity moduleEntity = Entity.getByName(module);
        if (moduleEntity == null || moduleId == null) {
            return null;
        }
        try {
            EntityBeanObject partial = ((PreDefaultEntityHandler) moduleEntity.getHandlerInstance()).getPartialData(moduleId);
            return partial == null ? null : partial.optString("name", null);
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the fields whose columns match the pattern are read from the database rather than the registry. */
    public boolean fetchFieldsFromDB(String columnNamePattern) {
        for (Field f : entity.getFields()) {
            if (f.isDynamicField() && f.getColumnName() != null && f.getColumnName().matches(columnNamePattern)) {
                return true;
            }
        }
        return false;
    }
}

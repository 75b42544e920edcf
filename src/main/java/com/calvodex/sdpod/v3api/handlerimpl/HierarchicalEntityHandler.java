package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.sdpod.v3api.rule.Rule;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The handler of module entities that form a hierarchy (an asset and its kinds): each kind adds
 * its table (keyed like the base table) and its user-defined fields.
 */
public class HierarchicalEntityHandler extends DynamicEntityHandler {

    public HierarchicalEntityHandler(Entity entity) {
        super(entity);
    }

    /**
     * The criteria that keeps a kind's list to its own records (the registry's "hierarchy_scope", else those of its
     * module and the modules below it), or null.
     */
    protected Criteria hierarchyScopingCriteria() {
        JSONArray scope = entity.getDefinition().optJSONArray("hierarchy_scope");
        if (scope == null) {
            Field module = entity.getFieldByName("module");
            Long moduleId = entity instanceof DynamicEntity ? ((DynamicEntity) entity).getModuleId() : null;
            if (module == null || moduleId == null) {
                return null;
            }
            List<Long> modules = SDModuleUtil.getChildModules(moduleId);
            modules.add(moduleId);
            return new Criteria(Column.getColumn(module.getTableName(), module.getColumnName()), modules.toArray(), QueryConstants.IN);
        }
        try {
            return getCriteria(new Rule(scope), null);
        } catch (Exception e) {
            throw new IllegalStateException("bad hierarchy_scope of " + entity.getName(), e);
        }
    }

    /** Lists keep to the kind's records. */
    @Override
    public void applyEntityScope(SelectQuery query) {
        super.applyEntityScope(query);
        query.setCriteria(mergeAnd(query.getCriteria(), hierarchyScopingCriteria()));
    }

    /** A kind's record in a reference shows its module as the module's own partial data (its names). */
    @Override
    protected void putInPartialObject(EntityBeanObject obj, String colName, Object value) throws Exception {
        Field module = entity.getFieldByName(colName);
        if ("module".equals(colName) && value != null && module != null && module.getRefEntity() != null) {
            obj.put(colName, ((PreDefaultEntityHandler) module.getRefEntity().getHandlerInstance()).getPartialData(Long.valueOf(value.toString())));
        } else {
            super.putInPartialObject(obj, colName, value);
        }
    }

    /** The tables that must be in a query before the table: the entity's tables before it. */
    public List<String> getPreRequisiteTables(String tableName) {
        List<String> tables = new ArrayList<>();
        for (String t : entity.getAllTables()) {
            if (t.equals(tableName)) {
                break;
            }
            tables.add(t);
        }
        return tables;
    }

    public Map<String, Field> getDynamicFields(Field udfHolder) {
        return UDFValueHandler.getDynamicFields(udfHolder);
    }
}

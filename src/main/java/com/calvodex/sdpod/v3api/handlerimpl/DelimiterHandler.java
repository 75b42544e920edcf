/*
 * Mail handler for module delimiter settings, limited to custom modules (module names starting
 * with cm_) plus the modules DelimiterUtil lists as enabled. Its history uses the stored module
 * value as the primary field. When the change happens under a parent entity, the admin audit row
 * for this entity is removed, while its field diffs are still returned.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DelimiterHandler extends MailHandler {
    public DelimiterHandler(Entity entity) {
        super(entity);
    }
    private static Logger logger = Logger.getLogger(DelimiterHandler.class.getName());

    @Override
    protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception{
        Field field = EntityFields.getFieldByName(entityObj, "module");
        Row newRow = dataObject.getRow(field.getTableName());
        return (String) newRow.get(field.getColumnName());
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation,
            String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean,
            EntityBeanObject newBean) throws Exception {
        // Without a navigation parent, history is recorded exactly as the mail handler records it.
        if(info == null || info.getParentEntity() == null) {
            return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        }
        // Under a parent entity, drop this entity's own admin audit row
        List<FieldDiff> fieldDiffs = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        // Only the first AdminAuditHistory row whose ENTITY equals this entity's name is removed,
        // and the field diffs are still returned to the caller.
        Row row = newdo.getRow("AdminAuditHistory", new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), this.entity.getName(), QueryConstants.EQUAL));
        if(row != null) {
            newdo.deleteRow(row);
        }
        return fieldDiffs;
    }

    @Override
    public void applyEntityScope(SelectQuery query) {
        super.applyEntityScope(query);
        try {
            
            // Modules starting with cm_ or found in the enabled list pass, and this OR group is
            // ANDed with whatever criteria the base scope set. On any exception the error is
            // logged and the query keeps only the base scope, because setCriteria runs last.
            Criteria criteria = new Criteria(Column.getColumn("ModuleDelimiter", "MODULE"), "cm_", QueryConstants.STARTS_WITH, false);
            criteria = criteria.or(new Criteria(Column.getColumn("ModuleDelimiter","MODULE"), DelimiterUtil.getInstance().getEnabledModulesList().toArray(), QueryConstants.IN,false));
            Criteria existingCriteria = query.getCriteria();
            criteria = criteria.and(existingCriteria);
            query.setCriteria(criteria);
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception in applying the entity scope", ex);
        }
    }
    
}

/*
 * Handles global variable records as an admin entity: the parent column is fixed to GROUPID,
 * relationship queries are narrowed to the MODULE value of the referring entity, and delete
 * history is switched off. History is only produced for web client requests, and for adds and
 * deletes it may be handed to an integration handler chosen from the owning group's service. Diffs
 * hide the value of encrypted variables as xxxx, add the variable key as a name entry, and for
 * integration-module input may be rewritten by that integration's handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GlobalVariableHandler extends AdminEntityHandler {
    public GlobalVariableHandler(Entity entity) {
        super(entity);
    }

    /**
     * The parent link is always GROUPID, whatever identifier field or tables are passed in.
     */
    @Override
    public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
        return "GROUPID";
    }

    /**
     * Returning false reports that no history is to be captured when a global variable is deleted.
     */
    protected boolean isHistoryToBeCapturedForDelete() {
        return false;
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // Requests not from the web client get an empty list, so neither the base history nor any
        // integration handler runs.
        if(!APIContext.getAPIRequest().isFromWebClient()){
            return new ArrayList<>();
        }
        List<FieldDiff> fieldDiffs=super.addHistoryForOperation(id, operation, desc,newdo,olddo,info,oldBean,newBean);
        // Only adds and deletes are routed to an integration; any other operation returns the base
        // diffs unchanged.
        if("delete".equals(operation) || "add".equals(operation)) {
        // The owning group is resolved in order: the old bean's groupid on delete, then the parent
        // request's entity id for sub-requests, then the new bean's groupid. Example: an add made
        // as a sub-request of group 5 resolves to 5 even when the new bean has a groupid.
        Long serviceId = "delete".equals(operation) ? oldBean.getLong("groupid") : null;
        if (APIContext.getAPIRequest().isSubRequest() && serviceId == null)
            serviceId =  ((APIRequest.SubApiRequest) APIContext.getAPIRequest()).getParentRequest().entityId;
        if (serviceId == null && newBean.has("groupid"))
            serviceId = newBean.getLong("groupid");
            String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceId);
            DefaultIntegrationHandler handler = IntegrationUtil.getInstance().getHandler(serviceName);
            // With no handler for the resolved service name the base diffs are returned; with one,
            // its result replaces them.
            if (handler != null)
                return handler.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean, entity.getName(), fieldDiffs);
        }
        // Use the fieldDiffs from the beginning of the method.
        return fieldDiffs;
        }

    @Override
    public Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException, SDPAPIException {
        // Maps the referring entity's name to the MODULE value stored on GlobalVariable rows:
        // global_variable_group maps to GV, and the other two map to themselves.
        HashMap<String, String> ModuleMapping = new HashMap<>();
        ModuleMapping.put("global_variable_group", "GV");
        ModuleMapping.put("integration", "integration");
        ModuleMapping.put("custom_widget", "custom_widget");
        Criteria cr=super.getCriteriaForRelationship(sq, referringEntity, referringEntityId, referringField);
        // The base relationship criteria is ANDed with a MODULE match, so variables that belong to
        // another module are excluded.
        cr = cr.and(new Criteria(Column.getColumn("GlobalVariable", "MODULE"), ModuleMapping.get(referringEntity.getName()), QueryConstants.EQUAL));
        return cr;
    }

    /**
     * Adding getDiff here to mask the "Global Variable Value" field of encrypted variables
     */
    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> fieldDiffs = super.getDiff(olddo, newdo);
        // The encryption flag is read from the new row and, when present, the old row, so it
        // applies to the state before or after the change.
        boolean is_encryted = newdo.getRow("GlobalVariable").getBoolean("IS_ENCRYPTED")
                || (olddo != null && olddo.getRow("GlobalVariable") != null
                && Boolean.TRUE.equals(olddo.getRow("GlobalVariable").getBoolean("IS_ENCRYPTED")));
        List<FieldDiff> fieldDiff_Updated = new ArrayList<>();
        EntityBeanObject inputBean=APIContext.getAPIRequest().inputData.getCurrentBeanObject();
        // An empty base diff list skips the masking loop and adds no name entry.
        if (!fieldDiffs.isEmpty()) {
            String variableName = "";
            for (int i = 0; i < fieldDiffs.size(); i++) {
                FieldDiff fieldDiff = fieldDiffs.get(i);
                variableName = newdo.getRow("GlobalVariable").getString("VARIABLEKEY");
                // Both the old and new values are replaced, so neither side of an encrypted
                // variable's value change is recorded.
                if (fieldDiff.getFieldOrColName().equals("value") && (is_encryted)) {
                    fieldDiff_Updated.add(new FieldDiff("value", "xxxx", "xxxx"));
                } else {
                    fieldDiff_Updated.add(fieldDiff);
                }
            }
            // One name entry holding the new row's VARIABLEKEY is appended after all diffs, with a
            // null old value.
            fieldDiff_Updated.add(new FieldDiff("name", null, variableName));
        }
        // The integration transform runs only when the input has a groupid and its module is
        // integration; the list the handler returns replaces the masked one.
        if(inputBean.has("groupid") && inputBean.optString("module").equals("integration")){String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(inputBean.getLong("groupid"));
            DefaultIntegrationHandler handler = IntegrationUtil.getInstance().getHandler(serviceName);
            if (handler != null)
                fieldDiff_Updated = handler.transFromDiff(inputBean,fieldDiff_Updated,olddo,newdo,entity.getName());}
        return fieldDiff_Updated;
    }
}

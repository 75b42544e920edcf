/*
 * Manages custom-module records around their database writes, keeping the module's metadata and
 * its dependent data in step. Before a delete, it stores the module name as a transient request
 * value (unless the module is hidden) and deletes the module's relationship records in batches.
 * Before an add, it fills in the handler, history tables, validator, transformer and listener
 * settings. It also queues a sub-request that creates the module's default API operations. After a
 * delete, it removes audit rows, dynamic tables and saved filters, then updates
 * backward-compatibility data; every event ends by evicting the module from the "CM_BEAN" cache.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.common.util.CustomModuleConstants.CustomEntityType;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.CustomWidgetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.CMApiBackwardCompatibilityUtil;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomModuleListener implements EntityListener {
	private static final Logger LOGGER=Logger.getLogger(CustomModuleListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
        // The name is stored as a transient value on the request so that later steps of the same
        // request can still read it.
        if (event.request.operation.equals(EntityOperation.DELETE)) {
            EntityBeanObject entityJSON = event.old_ro_beanobj;
            CustomEntityType entityType = CustomEntityType.valueOf(entityJSON.getString("entity_type").toUpperCase());

            if (entityType != CustomEntityType.HIDDEN) {
                event.request.setTransientValue("module", entityJSON.getString("name"));
            }
        }

        // Relationship ids are deleted through the bulk-delete API in chunks of at most 100. For
        // example, 250 ids are sent as [0,100), [100,200) and [200,250); the first failed chunk
        // aborts with error 4004.
        if(event.getType().equals(EventType.DELETE))
        {
        	 List<Long> modRelIds = AssociationUtil.getInstance().getModRelIdForModule(event.old_ro_beanobj.optLong("id"));
        	 int size = modRelIds.size();
        	 int limit = 100;
             for (int count = 0; count < size;) {
                 int end = count + limit;
                 // Clamping end to size keeps the last subList in range when size is not a
                 // multiple of the limit.
                 if(end > size) {
                	 end = size;
                 }
                 List<Long> subList = modRelIds.subList(count, end);
                 APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("module_relationship", subList.toArray(new Long[0]), null, null, false, true, false, null, false);
                 if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest))
                 {
                  throw new SDPAPIException(4004, "Exception while deleting Association");   
                 }
                 // Advancing count to end is the only step that moves the loop forward, so an
                 // empty id list skips the loop entirely.
                 count = end;
             }
        	
        }

         // Derives the storage and behaviour settings for a new module before it is written, so
         // the stored bean already carries them.
         if (event.getType() == EventType.ADD) {
            EntityBeanObject bean = event.new_beanobj;
            String entityName = bean.getString("name");
            String pkTable = CustomModuleUtil.toCamelCase(entityName);
            String historyTable = pkTable + "History";
            String historyDiffTable = pkTable + "HistoryDiff";
            
			Long helpDeskId = MDHThreadLocal.getHelpdesk();
			// History tables are suffixed per helpdesk only for a positive, non-default helpdesk
			// id. For example, helpdesk 5 gives "<CamelName>History_5" and
			// "<CamelName>HistoryDiff_5", while the default helpdesk keeps the plain names.
			if (helpDeskId!= null && helpDeskId > 0 && !MDHSettings.getInstance().isDefaultHelpdesk(helpDeskId)) {
				historyTable += "_" + helpDeskId;
				historyDiffTable += "_" + helpDeskId;
			}
			
			// valueOf throws IllegalArgumentException when the upper-cased entity_type matches no
			// constant, which stops the add.
			CustomEntityType entityType = CustomEntityType.valueOf(bean.getString("entity_type").toUpperCase());
			if (entityType != CustomEntityType.CONFIGURATION) { // Admin Settings
				bean.put("handler", "InstanceHandler");
				bean.put("history_table", historyTable);
				bean.put("history_diff_table", historyDiffTable);
				bean.put("history_fkcolumn", "INSTANCE_ID");
			} else {
				bean.put("handler", "AdminInstanceHandler");
				bean.put("history_table", "AdminAuditHistory");
				bean.put("history_diff_table", "AdminAuditHistoryDiff");
				bean.put("history_fkcolumn", "ENTITYID");
			}
			
			bean.put("validator", "InstanceValidator");
			bean.put("transformer", "InstanceTransformer");

			// Sub-entities, configurations and web tabs also get the user audit listener; every
			// other type gets only the workflow listener.
			if (entityType == CustomEntityType.SUB_ENTITY || entityType == CustomEntityType.CONFIGURATION
					|| entityType == CustomEntityType.WEB_TAB) {
				bean.put("listeners", "['WorkFlowListener','UserAuditListener']");
			} else
				bean.put("listeners", "['WorkFlowListener']");
			
			if (entityType == CustomEntityType.SUB_ENTITY) {
				bean.put("error_codes", "[{'name':'tuple_properties', 'error_code':22002}]");
			}

			// The default operations are attached to the "operations" field as a sub-request with
			// operation ADD, so they are created together with the module.
			JSONArray toAdd = getOperations(entityType);
			Field field = event.getEntity().getFieldByName("operations");
			InputData refEntityData = new InputData(toAdd, field.getRefEntity(), null,event.request.requestPolicy.trackInputKeys);
			 event.request.addSubRequest(field, refEntityData, false).operation = EntityOperation.ADD;
			
        }
	}
	
	/**
	 * Builds the operation list for a module type. Every type gets add, edit, delete, get and
	 * get_list; every type except SUB_FORM also gets history and metadata. CONFIGURATION then adds
	 * mark_as_inactive, mark_as_active and export, giving 10 operations. WEB_TAB adds
	 * conversations, get_default_notification_content and export, also giving 10. SUB_FORM ends
	 * with 5 and other types with 7.
	 */
	private static JSONArray getOperations(CustomEntityType entityType) {
		JSONArray toAdd = new JSONArray();
		toAdd.put(SDModuleUtil.createOperation("add", "post", true, true, true,null));
		toAdd.put(SDModuleUtil.createOperation("edit", "put", true, true, false,null));
		toAdd.put(SDModuleUtil.createOperation("delete", "delete", true, true, false,null));
		toAdd.put(SDModuleUtil.createOperation("get", "get", true, true, false,null));
		toAdd.put(SDModuleUtil.createOperation("get_list", "get", true, true, true,null));
		if (entityType != CustomEntityType.SUB_FORM) {
			toAdd.put(SDModuleUtil.createOperation("history", "get", true, true, false, null));
			toAdd.put(SDModuleUtil.createOperation("metadata", "get", true, true, false, null));
		}

		// A single export JSONObject is built here; the two entity types that use it are mutually
		// exclusive, so it is added to the array at most once.
		JSONObject exportOperation = SDModuleUtil.createOperation("export", "get", false, true, true,
				"[{\"name\":\"input_data\",\"type\":\"JSONObject\",\"template\":\"export_info\"}]");

		if (entityType == CustomEntityType.CONFIGURATION) {
			toAdd.put(SDModuleUtil.createOperation("mark_as_inactive", "delete", true, true, false, null));
			toAdd.put(SDModuleUtil.createOperation("mark_as_active", "put", true, true, false, null));
			toAdd.put(exportOperation);
		}
		if (entityType == CustomEntityType.WEB_TAB) {
			toAdd.put(SDModuleUtil.createOperation("conversations", "get", false, true, false,null));
			toAdd.put(SDModuleUtil.createOperation("get_default_notification_content", "get", false, true, false,null));

			toAdd.put(exportOperation);
		}
		return toAdd;
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
        // Cleanup runs after the row is gone: audit history rows for the module name, then the
        // dynamic tables, then saved filters for the module.
        if (event.getType() == EventType.DELETE) {
            Criteria crit = new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), event.old_ro_beanobj.getString("name"), QueryConstants.EQUAL);
            DataAccessUtil.getInstance().delete(crit);

            EntityBeanObject bean = event.old_ro_beanobj;
            // The request must carry a "categoryConfigBean" transient value on delete; without it,
            // configBean is null and the next line throws.
            EntityBeanObject configBean = (EntityBeanObject) event.request.getTransientValue("categoryConfigBean");

            String pkTable = configBean.optString("current_table");
            String udfMultiSelect = configBean.optString("current_multiselect_table");
			String historyTable = bean.getString("history_table");
			String historyDiffTable = bean.getString("history_diff_table");
			CustomEntityType entityType = CustomEntityType.valueOf(bean.getString("entity_type").toUpperCase());
			// Configuration modules use the shared AdminAuditHistory tables set at add time, so
			// only other types drop their own history tables.
			if (entityType != CustomEntityType.CONFIGURATION) { // Admin Settings
				DynamicMetaDataUtil.dropTable(historyDiffTable);
				DynamicMetaDataUtil.dropTable(historyTable);
			}
			DynamicMetaDataUtil.dropTable(udfMultiSelect);
			DynamicMetaDataUtil.dropTable(pkTable);
			
		    DeleteQuery deleteQuery = new DeleteQueryImpl("CustomFilterDetails");
		    deleteQuery.setCriteria(new Criteria(new Column("CustomFilterDetails", "FILTERMODULE"), event.old_ro_beanobj.getString("name"), QueryConstants.EQUAL));
		    DataAccessUtil.getInstance().delete(deleteQuery);
        }
        if(event.getType() == EventType.DELETE) {
        	CMApiBackwardCompatibilityUtil.updateBackwardCompatibilityInDB(event.old_ro_beanobj.getString("name"));
        }
		try {
			// This runs for every event type; any exception is only printed, so widget cleanup
			// never fails the module operation.
			CustomWidgetUtil.getInstance().handleCustomModuleDeletion(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
        // A status change is pushed to associations, and the cached pending-approval counts are
        // cleared so they are recomputed.
        if (event.request.operation == EntityOperation.UPDATE && event.differingValues.containsKey("status")){
            AssociationUtil.getInstance().handleStatusUpdate(event.new_beanobj);
            MultiLevelApprovalUtil.getInstance().dropPendingApprovalsCountCache();
        }
        
		// A delete only has the old bean; other events use the new bean, and both share the same
		// id for the cache key.
		EntityBeanObject bean = event.getType() == EventType.DELETE ? event.old_ro_beanobj :event.new_beanobj;
		CacheUtil.removeFromLRUCache("CM_BEAN", bean.getId());
	}
}

/*
 * Writes a user audit entry after a database event on an entity, for external top-level requests
 * only. It picks the affected bean, derives a display name, and records the action, module or
 * parent and sub-module ids, the admin-entity flag and an optional history id as JSON. It creates
 * the audit table first when no table definition is found. Any exception is printed and swallowed,
 * so the request itself never fails because of auditing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.AdminEntityHandler;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import org.json.JSONObject;

public class UserAuditListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) {
		try {
			EntityBeanObject entityObj = event.new_beanobj;
			
			APIRequest request = event.request;
			String entityName = request.entity.getName();
			
			/**
			 * Solutions added during a retrospective import are not audited.
			 */
			if(entityName.equalsIgnoreCase("solution") && request.requestPolicy.isRetrospectiveImport) {
				return;	
			}

			// Internal calls, sub-API requests, cascade deletes, events marked as deleted and
			// convenience operations all produce no audit entry.
			if(!request.isInternalCall() && !(event.request instanceof APIRequest.SubApiRequest) && !request.requestPolicy.isCascadeDelete && !event.isMarkedAsDeleted() && event.request.convenienceOperationName == null) {

				EntityOperation action = EntityOperation.getOperationForMethod(request.operation.getHttpMethod());
				// For deletes, the new bean is replaced by the old read-only bean so the id and
				// name come from the deleted record.
				if(action != null && action.equals(EntityOperation.DELETE)) {
					entityObj = event.old_ro_beanobj;
				}

				long userAuditId = entityObj.getLong("id");
				String name = UserAuditUtil.getInstance().getEntityName(entityObj);

				SDModule moduleDetail = SDModuleUtil.getModuleDetails(entityName);
				// Custom modules take their name from the module's primary field and asset modules
				// from "name"; all other modules keep the name from UserAuditUtil.
				if (moduleDetail != null && moduleDetail.getCategoryName().equals("custom_module")) {
					name = entityObj.getString(moduleDetail.getPrimaryField().toString());
				}
				else if(moduleDetail != null && moduleDetail.getCategoryName().equals("asset"))
				{
					name = entityObj.getString("name");
				}

				boolean isAdminEntity = request.entity.getHandlerInstance() instanceof AdminEntityHandler;

				String tableName = UserAuditUtil.getInstance().getUserAuditTableName();
				TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(tableName);

				// Navigation info means the entity was reached under a parent, so the parent
				// becomes the module and this entity is recorded as the sub-module.
				boolean isSubEntity = event.getNavigationInfo() != null;

				JSONObject userAudit = new JSONObject();
				userAudit.put("action", action);
				userAudit.put("name", name);
				if (isSubEntity) {
					String parentEntityName = event.getNavigationInfo().getParentEntity().getName();
					if (parentEntityName == null) {
						parentEntityName = event.getNavigationInfo().getParentEntity().getName();
					}
					userAudit.put("module", parentEntityName);
					userAudit.put("module_id", event.getNavigationInfo().getParentId());
					userAudit.put("sub_module", entityName);
					userAudit.put("sub_module_id", userAuditId);
				} else {
					userAudit.put("module", entityName);
					userAudit.put("module_id", userAuditId);
				}
				userAudit.put("isAdminEntity", isAdminEntity);
				// The history id is attached only when the request holds a "history_UVH" transient
				// value; its value is read through the UniqueValueHolder.
				UniqueValueHolder historyIdUVHval = (UniqueValueHolder) request.getTransientValue("history_UVH");
				if(historyIdUVHval != null){
					userAudit.put("historyId", historyIdUVHval.getValue());
				}
				// The metadata lookup returning null is taken to mean the audit table does not
				// exist yet, so it is created before the log is added.
				if (refTableDef == null) {
					UserAuditUtil.getInstance().createUserAuditDynamicTable(tableName);
				}
				UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}

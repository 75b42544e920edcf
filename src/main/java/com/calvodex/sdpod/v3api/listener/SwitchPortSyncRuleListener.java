/*
 * Passes each entity change to the data sync handler, first adding link details to updates and
 * deletes. When a sync rule exists for the entity, it finds the association that ties this record
 * to a configuration item. It copies that item and its module onto the old and new beans as
 * linked_instance and linked_entity. The handler call at the end runs for every operation, whether
 * or not a link was found.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.logging.Logger;

public class SwitchPortSyncRuleListener implements EntityListener {
	private static Logger logger = Logger.getLogger(SwitchPortSyncRuleListener.class.getName());
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		Entity entity = event.getEntity();
		if((apiRequest.operation == EntityOperation.UPDATE || apiRequest.operation == EntityOperation.DELETE) && DataSyncUtil.getInstance().isSyncRuleExistsForEntity(entity.getName())) {
			try {
				EntityBeanObject oldBean = event.old_ro_beanobj;
				// The old bean arrives read-only, so it is unlocked before the link fields are
				// written into it.
				oldBean.markreadonly(false);
				EntityBeanObject newBean = event.new_beanobj;
				SelectQuery query = new SelectQueryImpl(Table.getTable("EntityInstanceAssociation"));
				query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
				query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
				query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
				// Matches associations whose associated side is this record, by its id and by the
				// entity id looked up from the entity name.
				Criteria cri = new Criteria(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID"), oldBean.getId(), QueryConstants.EQUAL);
				cri = cri.and(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID"), SDModuleUtil.getEntityID(entity.getName()), 0);
				query.setCriteria(cri);
				DataObject dobj = DataAccessUtil.getInstance().get(query);
				if(dobj.containsTable("EntityInstanceAssociation")) {
					// If several associations match, only the first row is used.
					Row row = dobj.getFirstRow("EntityInstanceAssociation");
					Long instanceId = (Long) row.get("INSTANCE_ID");
					Long moduleId = (Long) row.get("ENTITY_ID");
					oldBean.put("linked_instance", EntityBeanUtil.getTempObject("ci", instanceId));
					oldBean.put("linked_entity", EntityBeanUtil.getTempObject("module", moduleId));
					// The old bean is always updated; the new bean only when it is present.
					if(newBean != null) {
						newBean.put("linked_instance", EntityBeanUtil.getTempObject("ci", instanceId));
						newBean.put("linked_entity", EntityBeanUtil.getTempObject("module", moduleId));
					}
				}
			}catch(Exception e) {
				// Errors are logged and rethrown, so the sync handler below is not reached.
				logger.severe("Error in SwitchPortSyncRuleListener : "+e.getMessage());
				e.printStackTrace();
				throw e;
			}
		}
		DataSyncUtil.getInstance().handleModuleCRUDListener(event);
	}

}

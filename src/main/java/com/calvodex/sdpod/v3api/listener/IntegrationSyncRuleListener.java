/*
 * After an integration sync rule is added, deletes the IntegrationUnknownDeviceType rows whose
 * TYPE_ID matches the rule; updates and deletes of rules are ignored.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

public class IntegrationSyncRuleListener implements EntityListener{
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if (EventType.ADD.equals(event.getType())) {
			IntegrationSyncRule integrationSyncRule = (IntegrationSyncRule) event.new_beanobj;
			// The rule's source module ID serves as the device type ID, so a type that now has a
			// rule no longer counts as unknown.
			Long deviceTypeID = integrationSyncRule.getSourceModuleID();
			DeleteQuery deleteQuery = new DeleteQueryImpl("IntegrationUnknownDeviceType");
			deleteQuery.setCriteria(new Criteria(Column.getColumn("IntegrationUnknownDeviceType", "TYPE_ID"), deviceTypeID, QueryConstants.EQUAL));
			DataAccessUtil.getInstance().delete(deleteQuery);
			
		}
	}
}

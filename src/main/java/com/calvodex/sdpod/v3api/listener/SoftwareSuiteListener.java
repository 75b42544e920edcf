/*
 * Adds suite handling on top of SoftwareListener and calls the parent first in both hooks, so the
 * plain software rules run before the suite ones. Before an update that changes the component
 * list, each component dropped from the suite has its suite installation converted. After an add,
 * or after an update of the scan rule value or the components, it clears the suite's scan rule
 * rows once the last component is removed. It then marks matching workstations as suite
 * installations.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.SoftwareSuiteBean;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoftwareSuiteListener extends SoftwareListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		super.beforeDBEvent(event);

		SoftwareSuiteBean oldBean = (SoftwareSuiteBean) event.old_ro_beanobj;
		SoftwareSuiteBean newBean = (SoftwareSuiteBean) event.new_beanobj;

		if (event.request.operation == EntityOperation.UPDATE && event.differingValues != null && event.differingValues.containsKey("suite_components")) {
			ArrayList<Long> newComponents = newBean.getComponents();
			// Old components come as JSON objects with an id, while new ones are already a list of
			// ids; a missing old array is treated as empty.
			JSONArray oldComponents = oldBean.optJSONArray("suite_components");
			ArrayList<Long> oldComponentIds = new ArrayList<Long>();
			Iterator iterator = oldComponents != null ? oldComponents.iterator() : new ArrayList<Object>().iterator();
			while (iterator.hasNext()) {
				JSONObject oldComponent = (JSONObject) iterator.next();
				Long oldComponentId = oldComponent.getLong("id");
				// A component is converted when the new list is null or lacks its id; for example,
				// old [11, 12] and new [12] converts only 11.
				if (newComponents == null || !(newComponents == null || newComponents.contains(oldComponentId))) {
					SoftwareAPIUtil.getInstance().convertSuiteInstallation(newBean.getId(), oldComponentId);
					oldComponentIds.add(oldComponentId);
				}
			}
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		super.afterDBEvent(event);
		
		Boolean isReDiscoveryNeeded =  event.request.operation != null && event.request.operation ==  EntityOperation.UPDATE && event.differingValues != null && (event.differingValues.containsKey("rule_value") || event.differingValues.containsKey("suite_components"));
		Boolean isNewSuite = event.request.operation != null && event.request.operation ==  EntityOperation.ADD;
		
		SoftwareSuiteBean newBean = (SoftwareSuiteBean) event.new_beanobj;
		SoftwareSuiteBean swOldBean = (SoftwareSuiteBean) (isNewSuite ? event.request.entity.getNewBeanObject() : event.old_ro_beanobj); // an add has no old bean: an empty one
		if (isReDiscoveryNeeded || isNewSuite) { // After creation or addition of scan rule
			ArrayList<Long> newComponents = newBean.getComponents();
			ArrayList<Long> oldComponents = swOldBean.getComponents();
			if (newComponents == null || newComponents.isEmpty()) {
				if(oldComponents != null && !oldComponents.isEmpty()) { // none (null) where it had none, as on an add
					Long suiteId = newBean.getId();			// After removal of all components of the suite the suitescanrule should be removed from DB - should be passing suite id for removal   		
		  		// Without an id the method returns here and skips the rediscovery below as well.
		  		if (suiteId == null) {
		  			return;
		  		}
		  		// Deletes every SuiteScanRule row whose SOFTWAREID is this suite.
		  		Criteria criteria = new Criteria(Column.getColumn("SuiteScanRule", "SOFTWAREID"), suiteId, QueryConstants.EQUAL);
		  		DataAccessUtil.getInstance().delete(criteria);
				}
  			
		  	}
			 Long ruleValue = (Long)newBean.getLong("rule_value");
			 Long[] workstationIds = null;
			 // Only a positive rule value looks up matching workstations; zero or a negative value
			 // leaves the array null, so nothing is updated.
			 if(ruleValue > 0) {
				 workstationIds = SoftwareUtil.getInstance().getSuiteInstallationIds(newBean.getId(), null, ruleValue);
			 }
			if (workstationIds != null && workstationIds.length > 0) {
				// The workstations found are marked as installations of this suite.
				SoftwareUtil.getInstance().updateAsSuiteInstallation(newBean.getId(), workstationIds);
			}
		  }
	 }
	
}

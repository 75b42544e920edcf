/*
 * Keeps software records in line with their products, licenses, suites and installations when they
 * change through the entity API. beforeDBEvent checks the operation and the fields listed in
 * event.differingValues. A delete removes the product and the suite installations of the
 * software's components. A type change may remove the product. A manufacturer change spreads to
 * suite components and license types. afterDBEvent then pages through the software's
 * installations, when an installation sync rule exists, and hands each one to the data sync
 * handler.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SoftwareBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoftwareListener implements EntityListener{
	
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception{
		SoftwareBean newBean = (SoftwareBean) event.new_beanobj;   
        SoftwareBean oldBean = (SoftwareBean) event.old_ro_beanobj;
        
        if(event.request.operation == EntityOperation.DELETE) { 	//On delete, the software product and the suite installations of its components are removed.
        	
        	Long softwareId = oldBean.getId();    			
        	SoftwareAPIUtil.getInstance().removeSoftwareProduct(softwareId); //Removes Software Product and its License if refered anywhere.
        	
        	// Stays null for a software that is not a suite, so the removal below is skipped; it
        	// is also skipped for a suite whose component list comes back empty.
        	List<Long> suiteComponentSoftwares = null;
    		if (CommonAssetUtil.getInstance().isSuiteSoftware(softwareId)) {
    				suiteComponentSoftwares = new ArrayList<Long>();
    			
    			DataObject dObject = CommonAssetUtil.getInstance().getSuiteDetails();
    			if(dObject.containsTable("SuiteSoftwares")) {
    				Row row = null;

    				// Picks the rows whose SUITESOFTWAREID is the deleted software; each row's
    				// SOFTWAREID is one component, e.g. suite 10 with rows for 11 and 12 yields
    				// [11, 12].
    				Iterator it = dObject.getRows("SuiteSoftwares", new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), softwareId, QueryConstants.EQUAL));
    				while (it.hasNext()) {
    					row = (Row) it.next();
    					suiteComponentSoftwares.add((Long)row.get("SOFTWAREID"));
    				}
    			}
    		}
        	
        	
    		if (suiteComponentSoftwares != null && suiteComponentSoftwares.size() > 0){
    			SoftwareUtil.getInstance().removeSuiteInstallation(suiteComponentSoftwares);
    		}
    }
        
    // Runs only when the type field differs between the old and new bean.
    if (event.request.operation == EntityOperation.UPDATE && event.differingValues != null && event.differingValues.containsKey("type")) { //After suite to individual/individual to suite conversion only
        	
        	Long softwareId = newBean.getId();
        
        	Boolean isAssociatedWithLicense = SoftwareAPIUtil.getInstance().isSoftwareHasLicense(softwareId);
    		// The product is dropped only when all three hold: no license refers to the software,
    		// compliance was on before, and it is off after.
    		if(!isAssociatedWithLicense && oldBean.isComplianceEnabled() && !newBean.isComplianceEnabled()){
    			SoftwareAPIUtil.getInstance().removeSoftwareProduct(softwareId);
    		}
    }
        
    if (event.request.operation == EntityOperation.UPDATE && event.differingValues != null && event.differingValues.containsKey("manufacturer")) { //If Software's manufacturer is updated, its license type should be updated. If Suite Software's manufacturer is updated its component's manufactuer should also updated.
       
        	
        Long softwareId = newBean.getId();
        Long manufacturerId = newBean.getManufacturerId();

        // Only a suite passes its new manufacturer down to its components.
        if (CommonAssetUtil.getInstance().isSuiteSoftware(softwareId)) {
        	SoftwareAPIUtil.getInstance().updateSuiteComponentManufacturer(softwareId, manufacturerId);
        }

        // Builds the ids whose license type is recomputed: a suite comes first, then its
        // components, e.g. suite 10 with components 11 and 12 gives [10, 11, 12]; any other
        // software gives just its own id.
        List<Long> allSoftwareIds = null;
        if (CommonAssetUtil.getInstance().isSuiteSoftware(softwareId)) {
        	allSoftwareIds = new SoftwareRepository().getSuiteComponentSoftwareIds(softwareId);
            allSoftwareIds.add(0, softwareId);
        } else {
            allSoftwareIds = new ArrayList<Long>(1);
            allSoftwareIds.add(softwareId);
        }

        // A software that is itself a suite component gets no license type update here, not even
        // for its own id.
        if (!CommonAssetUtil.getInstance().isSuiteComponentSoftware(softwareId)) { //To update Software License Type
        	
              for (Long tempSoftwareId : allSoftwareIds) {
                 SoftwareUtil.getInstance().updateSWLicenseType(tempSoftwareId, manufacturerId);
              }
        }
        }
	}
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		
        // Only an update that touches manufacturer, type or category starts the resync;
        // differingValues may be null, and then nothing runs.
        if (event.request.operation == EntityOperation.UPDATE && event.differingValues != null && (event.differingValues.containsKey("manufacturer") || event.differingValues.containsKey("type") || event.differingValues.containsKey("category"))) {
			  if (DataSyncUtil.getInstance().isSyncRuleExistsForEntity("software_installation")) { // Synchronization rule is exist
			  	// The list call goes to this software's installations sub-path, in pages of 100
			  	// rows.
			  	String reqPath = "softwares/" + event.new_beanobj.getId() + "/installations";
				JSONObject inputJSON =  new JSONObject().put("list_info", new JSONObject().put("row_count", 100));
				Entity entity =  Entity.getByName("software_installation");
				boolean hasMoreRows = true;
				
				// Paging starts at 1 and steps by the page size: 1, 101, 201 and so on. The loop
				// ends when the response reports has_more_rows as false, when a page is empty or
				// has no installations array, or when the call fails.
				int startIndex = 1;
				while (hasMoreRows) {
					inputJSON.getJSONObject("list_info").put("start_index", startIndex);
			  		APIRequest installationListRequest = SDPAPIUtil.invokeListAPICall("software_installation", inputJSON, null, reqPath, null, SDPAPIUtil.getLoggedInUser(), true, false, null, null, null, true);
					if(SDPAPIUtil.isAPICallSuccessfull(installationListRequest)){
						JSONObject installationsResult = installationListRequest.er.getResultJSON(EntityOperation.GET);
				  		JSONArray installationsList = installationsResult.optJSONArray("installations");
				  		if(installationsList != null && installationsList.length()>0){
				  			for(int index=0; index<installationsList.length(); index++){
				  				JSONObject installation = installationsList.getJSONObject(index);
				  				
				  				EntityBeanObject newBean = EntityBeanObject.getNewBeanObject(entity, installation);
				  				// The old bean starts empty and gets only the two link fields
				  				// copied from the new one, so old and new share the link and
				  				// differ in every other field.
				  				EntityBeanObject oldBean =  EntityBeanObject.getNewBeanObject(entity, new JSONObject());
				  				
				  				oldBean.put("linked_instance", newBean.optJSONObject("linked_instance"));
				  				oldBean.put("linked_entity", newBean.optJSONObject("linked_entity"));
				  				
				  				EntityEvent syncEvent = new EntityEvent(installationListRequest, oldBean, newBean, null);
								// Each installation goes to the sync handler one at a time, inside
								// the page loop.
								DataSyncUtil.getInstance().handleModuleCRUDListener(syncEvent);
				  			}
					  		hasMoreRows = installationsResult.getJSONObject("list_info").optBoolean("has_more_rows");
					  		startIndex = startIndex + 100;
				  		}else{
				  			hasMoreRows = false;
				  		}
 					}else{
 						hasMoreRows = false;
 					}
				}
			  }
         }
	}
}

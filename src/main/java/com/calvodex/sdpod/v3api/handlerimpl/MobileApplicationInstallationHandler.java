/*
 * Serves the API handler for mobile application installations on an asset. Select queries are
 * narrowed by site restrictions and resource state, and access requires the Assets module plus,
 * under restricted access, an inventory or software view role. On save, the parent workstation's
 * activity record is stamped with the request source, user and time in the same data object.
 * History rows go to the asset sub-history tables, and the generated history id is written back
 * onto the returned bean. Reads can be skipped through a transient request flag.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDiffUtil;
import com.calvodex.sdpod.v3api.utils.AssetOperationSourceEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryDO;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileApplicationInstallationHandler extends DefaultEntityHandler {

	public MobileApplicationInstallationHandler(Entity entity) {
		super(entity);
	}

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
       if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
           ServiceDeskUtil.getInstance().addSiteCriteria(query, null, ServiceDeskUtil.getInstance().getUserId());
       }
       // exclude disposed and expired resources
       Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates().toArray(new Long[0]), QueryConstants.NOT_IN);
       cri = query.getCriteria() != null ? query.getCriteria().and(cri) : cri;
       query.setCriteria(cri);
    }
    
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (!isAuthorized) {
			return isAuthorized;
		}
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
			return false;
		}
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
        	if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewSoftware")) {
        		return false;
        	}	
        }
		return isAuthorized;
	}
    
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info,
														EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {	
		Long userId = APIContext.getLoggedInUserId();
		String historyTable = "AssetSubHistory";
		String hisdiff = "AssetSubHistoryDiff";
		List<FieldDiff> historyDiffValues = null;
		if (!operation.equals("delete")) {
		if (entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded())) {
			historyDiffValues = getDiff(olddo,newdo);
			getDiffForHtmlField(oldBean,olddo,newBean,newdo,historyDiffValues);
		}
		}
		if(newdo != null){
			Row row = null;
			Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);
			if (!operation.equals("edit") || (historyDiffValues != null && !historyDiffValues.isEmpty())) {
				row = new Row(historyTable);
				fillHistoryRow(row, getOperationNameForHistory(entity, operation, entityIDMap), userId, desc, newdo, null, entityIDMap, null);
				row.set("SUBRESOURCEID", id);
				newdo.addRow(row);
				if (hisdiff != null) {
					fillHistoryDiffRow(entity, historyDiffValues, hisdiff, newdo, olddo, row);
				}
			}
		}
		
		// Generated keys must be filled before the sub-history id can be read from the data
		// object.
		newdo = DataAccessUtil.getInstance().fillGeneratedValues(newdo);
		Long subHistoryID = (Long) AssetSubHistoryDO.getInstance().getHistoryID(newdo);
		EntityBeanObject beanObject = operation.equals("delete") ? oldBean : newBean;
		beanObject.put("sub_history_id", subHistoryID);
		return historyDiffValues;
	}

    @Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject entityDO = super.convertToDO(apiRequest);
		if (entityDO.containsTable("MobileAppInfo")) {
			Row row = entityDO.getFirstRow("MobileAppInfo");
			Long workstationId = row.getLong("RESOURCEID");
			DataObject workstationDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("AssetActivityField", new Criteria(Column.getColumn("AssetActivityField", "RESOURCEID"), workstationId, QueryConstants.EQUAL));
			if(workstationDO.containsTable("AssetActivityField")) {
				Row assetActivityFieldRow = workstationDO.getFirstRow("AssetActivityField");
				assetActivityFieldRow.set("LAST_MODIFIED_SOURCE", new AssetOperationSourceEntityUtil().getId(apiRequest));
				assetActivityFieldRow.set("MODIFIEDBY", apiRequest.userId);
				assetActivityFieldRow.set("MODIFIEDTIME",System.currentTimeMillis());
				entityDO.updateBlindly(assetActivityFieldRow);
			}
		}
		return entityDO;
	}

    /**
     * The transformed diff is either one JSON object or an array of them, for example when one
     * field yields several columns. Each entry becomes a diff row, and only entries that pass the
     * validity check get the parent display name and are appended to diff. isEncrypted is always
     * false here.
     */
    public void constructHistoryDiffJSON(String parentFieldDisplayName, String secPKValue, String fieldName, Object previousValue, Object currentValue, String operationName, JSONArray diff, Row diffrow) throws Exception {
		boolean isEncrypted = false;
		Object transformedObj = transformHistoryDiffRow(diffrow, operationName, fieldName, previousValue, currentValue, isEncrypted);
		JSONObject dr;
		if(transformedObj instanceof JSONObject) 
		{
			 dr = getJSONForDiffRow(((JSONObject) transformedObj).getString("COLUMNNAME"), ((JSONObject) transformedObj).opt("CURRENT_VALUE"), ((JSONObject) transformedObj).opt("PREV_VALUE"), diffrow);
			 if (CommonUtil.isValidJSONObject(dr)) {
				 dr = AssetHistoryDiffUtil.getInstance().appendParentDisplayName(diffrow, dr,parentFieldDisplayName,secPKValue);
		         diff.put(dr);
		     }
		}
		else if(transformedObj instanceof JSONArray) 
		{
			JSONArray tempArr  = (JSONArray)transformedObj;
			for(int i=0;i<tempArr.length();i++) {
				JSONObject tempObj = tempArr.getJSONObject(i);
				dr = getJSONForDiffRow(tempObj.getString("COLUMNNAME"), tempObj.opt("CURRENT_VALUE"), tempObj.opt("PREV_VALUE"), diffrow);
				if (CommonUtil.isValidJSONObject(dr)) {
					dr = AssetHistoryDiffUtil.getInstance().appendParentDisplayName(diffrow, dr,parentFieldDisplayName,secPKValue);
					diff.put(dr);
				}
			}
		}
	}
    
    @Override
    public EntityBeanObject get(Long id) throws Exception {
    	APIRequest apiRequest = APIContext.getAPIRequest();
    	Boolean skipGet = apiRequest.getTransientValue("SKIP_GET") != null ? (Boolean) apiRequest.getTransientValue("SKIP_GET") :false;
    	if (skipGet) {
    		return EntityBeanObject.getNewBeanObject(Entity.getByName("mobile_application_installation"));
    	}
    	return super.get(id);
    }
    
}

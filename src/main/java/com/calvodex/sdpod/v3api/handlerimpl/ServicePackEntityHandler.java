/*
 * Handles service pack records in the v3 API by narrowing list queries, gating access, writing
 * asset sub-history and updating the workstation's activity record when a hot-fix row is saved.
 * Select queries get site criteria for restricted users and always exclude resources in the
 * Disposed or Expired state. Authorization builds on the parent check, then requires the Assets
 * module and, under restricted access, one of two view roles. History writing computes a field
 * diff and appends an AssetSubHistory row with its diff rows to the new data object. It then fills
 * generated values and stores the resulting history id on the bean as sub_history_id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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
import com.calvodex.sdpod.v3api.utils.AssetStateDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryDO;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServicePackEntityHandler extends DefaultEntityHandler {
	public ServicePackEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest req) throws Exception {
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteCriteria(query, null, ServiceDeskUtil.getInstance().getUserId());
		}
		// Both state ids are looked up by name on every call, and resources in either state are
		// left out of the result.
		Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), new long[]{AssetStateDOUtil.getInstance().getResourceStateID("Disposed"), AssetStateDOUtil.getInstance().getResourceStateID("Expired")}, QueryConstants.NOT_IN);
		// The new criterion is ANDed with whatever the query already holds, so site criteria added
		// above and any caller filters are kept rather than replaced.
		cri = query.getCriteria() != null ? query.getCriteria().and(cri) : cri;
		query.setCriteria(cri);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// The parent check runs first and a false result returns at once, so the checks below can
		// only narrow access.
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (!isAuthorized) {
			return isAuthorized;
		}
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
			isAuthorized = false;
			return isAuthorized;
		}
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			// Restricted users pass only with ViewInventoryWS or ViewSoftware. Without restricted
			// access, a user who passes the parent check and has Assets enabled is authorized.
			if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") || ServiceDeskUtil.getInstance().isUserContainsRole("ViewSoftware")) {
				return isAuthorized;
			}
			isAuthorized = false;
			return isAuthorized;
		}
		return isAuthorized;
	}

	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id,String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		Long userId = APIContext.getLoggedInUserId();
		String historyTable = "AssetSubHistory";
		String hisdiff = "AssetSubHistoryDiff";
		// This stays null for delete and when neither the entity nor its parent needs history, and
		// null is what the caller gets back in those cases.
		List<FieldDiff> historyDiffValues = null; 
		// diff is skipped for delete and when history isn't needed for the entity or its parent.
		if(!operation.equals("delete") && (entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded()))) {
			historyDiffValues = getDiff(olddo, newdo);
			getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
		}
		if (newdo != null) {
			Row row = null;
			Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);
			// An edit with an empty or null diff writes no history row; any other operation writes
			// one whenever newdo exists. For example, an edit with no changed fields is skipped,
			// while a delete with a null diff still gets a row.
			if (!operation.equals("edit") || (historyDiffValues != null && !historyDiffValues.isEmpty())) {
				row = new Row(historyTable);
				fillHistoryRow(row, getOperationNameForHistory(entity, operation, entityIDMap), userId, desc, newdo, null, entityIDMap, null);
				// SUBRESOURCEID ties the history row to this service pack's id, on top of what
				// fillHistoryRow set.
				row.set("SUBRESOURCEID", id);
				newdo.addRow(row);

				if (hisdiff != null) {
					// Diff rows are built against the history row just added, so this must follow
					// newdo.addRow.
					fillHistoryDiffRow(entity, historyDiffValues, hisdiff, newdo, olddo, row);
				}
			}
		}
		newdo = DataAccessUtil.getInstance().fillGeneratedValues(newdo);
        // The history id is read only after fillGeneratedValues, so it can reflect the generated
        // key of the row added above.
        Long subHistoryID = (Long) AssetSubHistoryDO.getInstance().getHistoryID(newdo);
		// On delete the id goes on the old bean; every other operation puts it on the new bean.
		EntityBeanObject beanObject = operation.equals("delete") ? oldBean : newBean;
		beanObject.put("sub_history_id", subHistoryID);
		return historyDiffValues;
	}

	// Marks the workstation's asset activity as modified by this request
	@Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception{
        DataObject entityDO = super.convertToDO(apiRequest);
        // Only data objects that contain a SystemHotFixInfo table touch the activity record;
        // others are returned as the parent built them.
        if(entityDO.containsTable("SystemHotFixInfo")){
            Row row = entityDO.getFirstRow("SystemHotFixInfo");
			Long workstationId = row.getLong("WORKSTATIONID");
			// The workstation id from the first hot-fix row selects the AssetActivityField row by
			// RESOURCEID; if none exists, nothing is changed.
			DataObject workstationDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("AssetActivityField",new Criteria(Column.getColumn("AssetActivityField", "RESOURCEID"),workstationId,QueryConstants.EQUAL));
			if(workstationDO.containsTable("AssetActivityField")){
					Row assetActivityFieldRow = workstationDO.getFirstRow("AssetActivityField");
					assetActivityFieldRow.set("LAST_MODIFIED_SOURCE",new AssetOperationSourceEntityUtil().getId(apiRequest));
					assetActivityFieldRow.set("MODIFIEDBY",apiRequest.userId);
					assetActivityFieldRow.set("MODIFIEDTIME",System.currentTimeMillis());
					// The changed row is placed into the returned data object rather than written
					// here, so it travels with the entity's own changes.
					entityDO.updateBlindly(assetActivityFieldRow);
			}

        }
        return entityDO;
    }

    /**
     * Turns one diff row into entries appended to diff. transformHistoryDiffRow yields either one
     * JSONObject or a JSONArray of them, each with COLUMNNAME, CURRENT_VALUE and PREV_VALUE. Each
     * becomes a diff entry, is kept only if CommonUtil judges it valid and gets the parent display
     * name attached. Any other result type adds nothing.
     */
    public void constructHistoryDiffJSON(String parentFieldDisplayName,String secPKValue,String fieldName, Object previousValue, Object currentValue, String operationName,JSONArray diff,Row diffrow ) throws Exception {
        boolean isEncrypted = false;
		Object transformedObj = transformHistoryDiffRow(diffrow, operationName,fieldName,previousValue,currentValue,isEncrypted);
		if(transformedObj instanceof JSONObject) {
			JSONObject dr = getJSONForDiffRow(((JSONObject)transformedObj).getString("COLUMNNAME"), ((JSONObject)transformedObj).opt("CURRENT_VALUE"), ((JSONObject)transformedObj).opt("PREV_VALUE") , diffrow);
			if (CommonUtil.isValidJSONObject(dr)) {
				dr = AssetHistoryDiffUtil.getInstance().appendParentDisplayName(diffrow,dr,parentFieldDisplayName,secPKValue);
				diff.put(dr);
			}
		} else if(transformedObj instanceof JSONArray) {
			JSONArray tempArr = (JSONArray)transformedObj;
			for( int i=0 ; i<tempArr.length(); i++) {
				JSONObject tempObj = tempArr.getJSONObject(i);
				JSONObject dr = getJSONForDiffRow(tempObj.getString("COLUMNNAME"), tempObj.opt("CURRENT_VALUE"), tempObj.opt("PREV_VALUE") , diffrow);
				if (CommonUtil.isValidJSONObject(dr)) {
					dr = AssetHistoryDiffUtil.getInstance().appendParentDisplayName(diffrow,dr,parentFieldDisplayName,secPKValue);
					diff.put(dr);
				}
			}

		}
    }
	
	@Override
	public EntityBeanObject get(Long id) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// An absent SKIP_GET transient value counts as false.
		Boolean skipGet = (Boolean) apiRequest.getTransientValue("SKIP_GET") != null ? (Boolean) apiRequest.getTransientValue("SKIP_GET") : false;

		if(skipGet){
			// When the flag is set, a new service_pack_installation bean is returned instead of
			// fetching the record for id.
			return EntityBeanObject.getNewBeanObject(Entity.getByName("service_pack_installation"));
		}
		return super.get(id);
	}
}

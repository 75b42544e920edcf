/*
 * Adjusts asset-state records on top of CachedEntityHandler, calling the parent first in every
 * override and then changing its result. On edit, fields are locked according to the state's
 * description. Metadata hides some flags. Deleting a state is refused while any asset still uses
 * it. Changes to is_ownership_allowed are left out of history diffs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetMetricAPIUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetstateHandler extends CachedEntityHandler {
	
	public AssetstateHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected JSONArray getNonEditableFields(Long eid,EntityBeanObject entityJSON,String oper) {
		JSONArray nonEditableList = super.getNonEditableFields(eid,entityJSON,oper);
		// The bean's id is the state id, which is turned into the description text that the
		// branches below match against.
		long stateId = entityJSON.getId();
		try {
			String state = AssetApiUtil.getAssetStateDesc(stateId);
			// Only the "edit" operation gets extra locked fields. Any other operation gets the
			// parent's list unchanged, and so does a state whose description matches none of the
			// names below.
			if ( oper.equals("edit")) {
				if(state.equals("In Store")) {
					
					nonEditableList.put("is_ownership_needed");
					nonEditableList.put("name");
					
				}else if ( state.equals("In Use") ) {
					// is_scan_required is locked only under IT helpdesk settings, the same
					// condition under which getMetaInfoFor keeps that field in the metadata.
					if (MDHSettings.getInstance().isITHelpdesk()) {
						nonEditableList.put("is_scan_required");
					}
					nonEditableList.put("is_ownership_needed");
					nonEditableList.put("is_ownership_mandatory");
					nonEditableList.put("name");
					
				}else if ( state.equals("To Be Returned") ) {
					
					nonEditableList.put("is_ownership_needed");
					nonEditableList.put("is_ownership_mandatory");
					nonEditableList.put("name");
					
				}else if ( state.equals("Expired") ) {
					
					if (MDHSettings.getInstance().isITHelpdesk()) {
						nonEditableList.put("is_scan_required");
					}
					nonEditableList.put("name");
					
				}else if ( state.equals("Disposed") ) {
					
					if (MDHSettings.getInstance().isITHelpdesk()) {
						nonEditableList.put("is_scan_required");
					}
					nonEditableList.put("is_ownership_needed");
					nonEditableList.put("name");
					
				}else if ( state.equals("In Repair") ) {
					
					nonEditableList.put("name");
		
				}else if ( state.equals("To Be Returned") ) {
					
					nonEditableList.put("is_ownership_needed");
					nonEditableList.put("is_ownership_mandatory");
					nonEditableList.put("name");
				}
			}
		}catch(Exception e) {
			// Any failure here, including a null description or a null operation, is printed and
			// swallowed. The parent's list is still returned, with whatever was added before the
			// failure.
			e.printStackTrace();
		}
		return nonEditableList;
	}
	
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject toReturn = super.getMetaInfoFor(apiRequest);
		// The scan flag is removed only outside IT helpdesk, while the loanable and attach-asset
		// flags are removed in every case.
		if (! MDHSettings.getInstance().isITHelpdesk()) {
			toReturn.getJSONObject("fields").remove("is_scan_required");
		}
		toReturn.getJSONObject("fields").remove("is_loanable_state");
		toReturn.getJSONObject("fields").remove("is_attach_asset_allowed");
		return toReturn;
	}
	
	@Override
	protected void handleDelete(DataObject entityDO,APIRequest apiRequest,EntityBeanObject entityJSON) throws DataAccessException,Exception{
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		long stateId = entityJSON.getId();
		JSONObject listInfo = new JSONObject();
		// Builds a list_info search for assets in this state. For example, state 3 gives {field:
		// "state.id", value: 3, condition: "is"}, and the assets matching it are counted.
		listInfo.put("search_criteria",new JSONObject()
										.put("field","state.id")
										.put("value",stateId)
										.put("condition","is")
										.put("logical_operator","AND"));
		long assetCount = CommonUtil.getLongValue(AssetMetricAPIUtil.getInstance().getTotalCount(listInfo));
		// A non-zero count throws 4001 with a localized message before super.handleDelete runs, so
		// a state still held by any asset is not deleted.
		if(assetCount!=0)
			throw new SDPAPIException(bnd.getString("sdp.assetstate.asset.association.error"), 4001);
		super.handleDelete(entityDO,apiRequest,entityJSON);
	}

	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> historyDiffValues = super.getDiff(olddo, newdo);
		// Matching diffs are collected first and removed after the loop, because removing from the
		// list inside the for-each could fail with ConcurrentModificationException.
		List<FieldDiff> removeFields = new ArrayList<>();
		for(FieldDiff diff : historyDiffValues) {
			String fieldName=diff.getFieldOrColName();
			if("is_ownership_allowed".equals(fieldName)) {
				removeFields.add(diff);
			}
		}
		// Only is_ownership_allowed changes are dropped; every other diff stays, in its original
		// order.
		historyDiffValues.removeAll(removeFields);
		return historyDiffValues;
	}

}

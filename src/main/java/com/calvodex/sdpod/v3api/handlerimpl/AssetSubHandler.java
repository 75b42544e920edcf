/*
 * Adjusts history capture of DynamicEntityHandler for entities that belong to an asset. getDiff
 * drops changes to fields listed in ASSET_HISTORY_FIELDS. addHistoryForOperation skips group adds
 * and stores the generated sub history id on the old and new beans. fillHistoryDiffRowForChild
 * later reads that id back through fetchSubHistoryID. fillHistoryDiffRowForChild builds one asset
 * history diff row on the parent's reference field and maps each sub history to it.
 * isHistoryToBeCapturedForDelete and fillHistoryDiffRow read the current request from APIContext,
 * so they depend on that context being set for the running call.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AssetSubBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryConstant;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDO;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDiffUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryGroupUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryUtil;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryDO;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryDiffUtil;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryUtil;
import com.calvodex.sdpod.v3api.utils.CommonAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetSubHandler extends DynamicEntityHandler
{
	public AssetSubHandler(Entity entity) {
		super( entity );
	}

	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception
	{
		// Matching diffs are collected first and removed afterwards with removeAll, which avoids
		// changing the list while iterating it. For example, diffs for a plain field and for a
		// field in ASSET_HISTORY_FIELDS leave only the plain field. A null or empty list from the
		// base class is returned untouched.
		List<FieldDiff> historyDiffValues = super.getDiff( olddo, newdo );
		List<FieldDiff> removeFields = new ArrayList<>();
		if(CommonUtil.isValidCollection(historyDiffValues)){
			for(FieldDiff diff : historyDiffValues){
				String fieldName = diff.getFieldOrColName();
				if(CommonUtil.isValidString(fieldName) && AssetHistoryConstant.ASSET_HISTORY_FIELDS.contains(fieldName)){
					removeFields.add(diff);
				}
			}
			historyDiffValues.removeAll(removeFields);
		}
		return historyDiffValues;
	}

	/**
	 * Skips the history for group add operations; otherwise adds the history and sets the generated
	 * sub history id on the beans.
	 * */
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
		List<FieldDiff> diff = new ArrayList<>();
		AssetSubHistoryUtil assetSubHistoryUtil = AssetSubHistoryUtil.getInstance();
		//By default if there is a group add then the record in history diff should not be captured
		if(assetSubHistoryUtil.isGroupAddOperation(newBean)){
			return diff;
		}
		diff = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
		// Generated values are filled so the history id assigned to the new row can be read on the
		// next line.
		newdo = DataAccessUtil.getInstance().fillGeneratedValues(newdo);
		Object subHistoryIDObject = AssetSubHistoryDO.getInstance().getHistoryID(newdo);
		// The id is set on both beans only when one was generated; fillHistoryDiffRowForChild
		// reads it back through fetchSubHistoryID.
		if(CommonUtil.isValid(subHistoryIDObject)){
			AssetSubHistoryUtil.getInstance().setSubHistoryID(subHistoryIDObject,oldBean,newBean);
		}
		return diff;
	}

	/*
	 * History is not captured for delete when:
	 * 1. The request is a sub request whose parent request is a delete.
	 * 2. A dynamic descendant entity of an asset is deleted directly.
	 * */
	protected boolean isHistoryToBeCapturedForDelete() {
		// With no request in APIContext, history is captured.
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest!=null) {
			Entity currentEntity = apiRequest.entity;
			// A sub request skips history only when its parent is a delete. A top-level request
			// skips history only when it deletes a dynamic entity that descends from an asset.
			// Every other case falls through to true.
			if(apiRequest.isSubRequest())
			{
				APIRequest parentRequest = CommonAPIRequestUtil.getParentAPIRequest(apiRequest);
				if(EntityOperation.DELETE == parentRequest.operation){
					return false;
				}
			}
			else if(AssetAPIRequestUtil.isDynamicEntity(currentEntity) && AssetAPIRequestUtil.isDescendantOfAsset(currentEntity)){
				if(EntityOperation.DELETE.equals(apiRequest.operation)){
					return false;
				}
			}
		}
		return true;
	}

	protected boolean isHistoryDiffRowNeededForAddDeleteOper()
	{
		// Returns true unconditionally in this class.
		return true;
	}

	@Override
	protected void fillHistoryDiffRow( Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(CommonUtil.isValidCollection(historyDiffValues)){
			for ( FieldDiff fieldDiff : historyDiffValues ) {
				// A diff is written only if it resolves to a Field of the entity; unresolved diffs
				// are skipped. Each written diff uses the same historyRow and the entity's own
				// diff table.
				Field field = AssetHistoryUtil.getInstance().getField(entityObj,fieldDiff);
				if(CommonUtil.isValid(field)){
					AssetSubHistoryDiffUtil.getInstance().getHistoryDiff( historyRow, apiRequest, newDO, field, entityObj.getHistoryDiffTable(), fieldDiff.getOldValue(),
							fieldDiff.getNewValue() );
				}
			}
		}
	}

	/**
	 * Used by the sub form and sub entity handlers. Collects the sub history id and the secondary key value
	 * of every history needed event of this entity, adds the asset history diff row for the reference field
	 * and maps each sub history to that diff row.
	 * */
	public void fillHistoryDiffRowForChild(Entity entityObj, APIRequest apiReq, DataObject newDO) throws Exception
	{
		AssetHistoryUtil assetHistoryUtil = AssetHistoryUtil.getInstance();
		List<QEvent> events = assetHistoryUtil.getSubQEvents(apiReq);
		List<QEvent> history_needed_events = assetHistoryUtil.getHistoryNeededEvents(events,entityObj,apiReq);
		Row historyRow = AssetHistoryDO.getInstance().getParserInstance().getRow();
		Long groupID = null;
		// With no history-needed events, nothing is added to newDO.
		if(!history_needed_events.isEmpty()){
			JSONArray assetSubHistoryArray = new JSONArray();
			for(QEvent event : history_needed_events){
				Entity eventEntity = event.getEntity();
				// Only events of this entity add sub history entries, but every event in the list
				// updates groupID below, so the last event processed decides the group.
				if(eventEntity.getName().equals(entityObj.getName()))
				{
					AssetSubBean currentSubBean = (AssetSubBean) event.getNewBean();
					AssetSubBean oldSubBean = (AssetSubBean) event.getOldBean();
					Object currentSecPkValue = AssetHistoryDiffUtil.getInstance().getSecPkValueFromBean(currentSubBean, event.getNavigationInfo().getRefField());
					Object oldSecPkValue = AssetHistoryDiffUtil.getInstance().getSecPkValueFromBean(oldSubBean, event.getNavigationInfo().getRefField());
					Long sub_history_id = null;
					// The new bean's sub history id is preferred; the old bean's id is used when
					// there is no new bean, as on a delete.
					if(currentSubBean!=null) {
						sub_history_id = currentSubBean.fetchSubHistoryID(null);
					}
					else if(oldSubBean!=null) {
						sub_history_id =  oldSubBean.fetchSubHistoryID(null);
					}
					if(CommonUtil.isValidLong(sub_history_id)){
						// The secondary key value falls back from current to old to an empty
						// string. For example, with no new bean and an old value of "Disk1", the
						// entry is that sub history id with "Disk1".
						if(CommonUtil.isValidString(currentSecPkValue)) {
							assetSubHistoryArray.put(new JSONObject().put("sub_history_id",sub_history_id).put("sec_pk_value",currentSecPkValue));
						}
						else if(CommonUtil.isValidString(oldSecPkValue)){
							assetSubHistoryArray.put(new JSONObject().put("sub_history_id",sub_history_id).put("sec_pk_value",oldSecPkValue));
						}
						else{
							assetSubHistoryArray.put(new JSONObject().put("sub_history_id",sub_history_id).put("sec_pk_value",""));
						}
					}
				}
				/*
				 * For a dynamic descendant entity of an asset the group id is taken from the event, otherwise from the request.
				 * */
				if(AssetAPIRequestUtil.isDynamicEntity(eventEntity) && AssetAPIRequestUtil.isDescendantOfAsset(eventEntity)){
					groupID = AssetHistoryGroupUtil.getInstance().getGroupID(event);
				}
				else{
					groupID = AssetHistoryGroupUtil.getInstance().getGroupID(apiReq);
				}
			}
			Long historyID = assetHistoryUtil.getHistoryIDForSub(apiReq);
			// An asset history row is created only if the request has no history id yet and delete
			// capture is allowed. Generated values are then filled so its id can be read.
			if(!CommonUtil.isValidLong(historyID) && isHistoryToBeCapturedForDelete()){
				Row assetHistoryRow = assetHistoryUtil.addRow(apiReq,newDO);
				newDO = DataAccessUtil.getInstance().fillGeneratedValues(newDO);
				historyID = AssetHistoryDO.getInstance().getHistoryID(assetHistoryRow);
			}
			// The secondary key values of all entries are joined into one string, which becomes
			// the value of the single diff row on the reference field.
			String secPkValues = CommonUtil.getConcatenatedString(assetSubHistoryArray,"sec_pk_value");
			AssetHistoryDO.getInstance().setGroupID( groupID, historyRow );
			AssetHistoryDO.getInstance().setHistoryID( historyID, historyRow );
			Field field = apiReq.navigationInfo.getRefField();
			Row assetHistoryDiffRow = null;
			// For a delete the joined values go in as the old value; for other operations they go
			// in as the new value.
			if(apiReq.operation==EntityOperation.DELETE){
				assetHistoryDiffRow = AssetHistoryDiffUtil.getInstance().getAssetHistoryDiff(historyRow,apiReq,newDO,field,"AssetHistoryDiff",String.valueOf(secPkValues),null);
			}
			else{
				assetHistoryDiffRow = AssetHistoryDiffUtil.getInstance().getAssetHistoryDiff(historyRow,apiReq,newDO,field,"AssetHistoryDiff",null,String.valueOf(secPkValues));
			}
			// Generated values are filled again so the diff row has its id before the mapping rows
			// below refer to it.
			newDO = DataAccessUtil.getInstance().fillGeneratedValues(newDO);
			for(int index=0;index<assetSubHistoryArray.length();index++){
				JSONObject assetSubHistory = assetSubHistoryArray.getJSONObject(index);
				Long sub_history_id = assetSubHistory.getLong("sub_history_id");
				Object sec_pk_value = assetSubHistory.getString("sec_pk_value");
				// Each sub history is mapped to the diff row only when that row was produced and
				// the id is valid.
				if(CommonUtil.isValidLong(sub_history_id) && CommonUtil.isValid(assetHistoryDiffRow)) {
					Row subhistoryRow = AssetSubHistoryDO.getInstance().getTempRow(sub_history_id);
					Row assetSubHistoryMappingRow = AssetSubHistoryUtil.getInstance().fillAssetSubHistoryMapping(subhistoryRow,assetHistoryDiffRow,sec_pk_value);
					newDO.addRow(assetSubHistoryMappingRow);
				}
			}
		}
	}

	/**
	 * Builds the diff JSON for a sub entity row and appends the parent field display name and secondary key value.
	 * */
	public void constructHistoryDiffJSON(String parentFieldDisplayName,String secPKValue,String fieldName,Object previousValue,Object currentValue,String operationName,JSONArray diff,Row diffrow) throws Exception
	{
		// Encryption is always passed as false here.
		boolean isEncrypted = false;
		Object transformedObj = transformHistoryDiffRow(diffrow,operationName,fieldName,previousValue,currentValue,isEncrypted);
		// The transform may yield one JSONObject or a JSONArray of them; any other result adds
		// nothing to diff.
		if(transformedObj instanceof JSONObject)
		{
			JSONObject dr = getJSONForDiffRow(((JSONObject)transformedObj).getString("COLUMNNAME"), ((JSONObject)transformedObj).opt("CURRENT_VALUE"), ((JSONObject)transformedObj).opt("PREV_VALUE"), diffrow);
			if(CommonUtil.isValidJSONObject(dr)) {
				// Each non-empty diff entry is tagged with the parent field's display name and the
				// secondary key value before it is appended.
				dr = AssetHistoryDiffUtil.getInstance().appendParentDisplayName(diffrow, dr,parentFieldDisplayName,secPKValue);
				diff.put(dr);
			}
		}
		else if(transformedObj instanceof JSONArray tempArr)
		{
			for(int i=0;i<tempArr.length();i++)
			{
				JSONObject tempObj = tempArr.getJSONObject(i);
				JSONObject dr = getJSONForDiffRow(tempObj.getString("COLUMNNAME"), tempObj.opt("CURRENT_VALUE"), tempObj.opt("PREV_VALUE"), diffrow);
				if(CommonUtil.isValidJSONObject(dr)) 
				{
					dr = AssetHistoryDiffUtil.getInstance().appendParentDisplayName(diffrow, dr,parentFieldDisplayName,secPKValue);
					diff.put(dr);
				}
			}
		}
	}
}

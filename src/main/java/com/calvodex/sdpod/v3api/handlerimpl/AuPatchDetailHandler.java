package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is a custom handler of asset patch detail. This will process inorder to get the asset patch detail
 *
 */
public class AuPatchDetailHandler extends DefaultEntityHandler{
	private HashMap<String, Integer> status = null;
	private ArrayList<String> pendingStatus = null;
	public AuPatchDetailHandler(Entity entity) {
		super(entity);
	}
	/**
	 * This method will provide criteria to get the relation of asset patch detail
	 *
	 */
	public Criteria getCriteriaForRelationship(SelectQuery sq,
			Entity referringEntity, Long referringEntityId,
			Field referringField) throws SDPAPIException {
		Criteria cr = super.getCriteriaForRelationship(sq, referringEntity, referringEntityId, referringField);
		// Hides history rows whose ISINTERNAL flag is true by ANDing that condition onto the
		// parent's relationship criteria.
		cr = cr.and(new Criteria(new Column("PatchInstallationStatusHistory", "ISINTERNAL"), true, Criteria.NOT_EQUAL)); // No i18n
		return cr;
	
	}
	/**
	 * This method is invoked to convert the query result to JSON Array
	 *
	 */
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo)throws Exception {
		JSONArray jsonArray = super.converToJSONArray(apiRequest, query, listInfo);
		// The lookup tables are built once per handler instance, on first conversion, and reused
		// after that.
		if(status == null)
		{
			status = new HashMap<String, Integer>();
			// Maps the display name of the last recorded state to the index in pendingStatus where
			// the not-yet-done steps start. For example, "au.hotswapSuccess" maps to 2, so
			// restartMsg, restart and installationCompleted are appended. A value of 5 equals the
			// list size, so nothing is appended.
			status.put("au.version",0);// No i18n
			status.put("au.download",1);// No i18n
			status.put("au.hotswapSuccess",2);// No i18n
			status.put("au.hotswapReschedule",2);// No i18n
			status.put("au.restartMsg",3);// No i18n
			status.put("au.restart",4);// No i18n
			status.put("au.patchRemovedFromServer",5);// No i18n
			status.put("au.patchRemovedFromLocal",5);// No i18n
			status.put("au.latestVersion",5);// No i18n
			status.put("au.installationCompleted",5);// No i18n
		}
		if(pendingStatus == null)
		{
			pendingStatus = new ArrayList<String>();
			pendingStatus.add("au.download");
			pendingStatus.add("au.hotswapSuccess");
			pendingStatus.add("au.restartMsg");
			pendingStatus.add("au.restart");
			pendingStatus.add("au.installationCompleted");
		}
		if(jsonArray.length()>0) {
			// The last row of the query result is taken as the latest completed state.
			String latestCompletedState = jsonArray.getJSONObject(jsonArray.length() - 1).getJSONObject("status").getString("display_name"); // No i18n
			// A display name missing from the map yields null, and unboxing it throws
			// NullPointerException.
			int index = status.get(latestCompletedState).intValue();
			int len = pendingStatus.size();
			for(int i=index;i<len;i++) {
				JSONObject pendingStatusJson = new JSONObject();
				JSONObject statusNameJson = new JSONObject();
				statusNameJson.put("name", SDPAPIUtil.getI18NString(pendingStatus.get(i))); // No i18n
				pendingStatusJson.put("status", statusNameJson); // No i18n
				pendingStatusJson.put("is_completed", false); // No i18n
				// Pending steps have no timestamp yet, so an empty string is sent.
				pendingStatusJson.put("updated_on", ""); // No i18n
				jsonArray.put(pendingStatusJson);
			}
		}
		return jsonArray;
	}
}

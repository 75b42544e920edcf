/*
 * Serves approval configuration settings as one JSON object grouped by category, with separate
 * cache entries for SDAdmin and for other users. applyCriteria limits non-admins to the
 * Approval_Clarification rows. getSettings returns the cached object when there is one. Otherwise
 * it reshapes the parent's row list, caches it and returns it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class ApprovalConfigSettingsHandler extends RowBasedSettingsOldHandler {

    /**
     * Maps stored parameter names to API keys. Parameters not listed here are just lowercased.
     */
    private static HashMap<String, String> approvalConfigMap = new HashMap<String,String>(){{
        put("NotificationLimit", "notification_limit");
        put("NotificationLimitEnabled", "notification_limit_enabled");
        put("ISENABLED", "is_enabled");
        put("DaysToTakeAction", "days_to_take_action");
    }};

    public ApprovalConfigSettingsHandler(SettingsEntity entity) {
        super(entity);
    }

    //Restrict non-admin users to only the allowed rows
    protected Criteria applyCriteria(Criteria origCriteria) {
        try {
			// For non-admins the incoming criteria is replaced, not combined. Admins keep it
			// unchanged, and any failure is rethrown as a RuntimeException.
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                origCriteria = new Criteria(Column.getColumn("ApprovalConfigurations", "CATEGORY"),new String[]{"Approval_Clarification"}, QueryConstants.IN);
            }
            return origCriteria;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
    }

	public void getSettings(EntityOrRelationshipResponse er) throws SDPAPIException {
		 try {
			// Keeping one cache key per role means data cached for an admin is never returned to a
			// non-admin.
			String cacheString = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")?"APPROVAL_CONFIG_JSON_SDADMIN":"APPROVAL_CONFIG_JSON_USER";
			JSONObject configJson = (JSONObject) CacheUtil.getFromCache(cacheString);
			if (configJson != null) 
			 {
				// The array data is cleared before the grouped object is set.
				er.setData((JSONObject[]) null);
				er.setData(configJson);
			 }
			else 
			{
				super.getSettings(er);
				JSONObject[] data =  (JSONObject[])er.getData();
				JSONObject transfromData = new JSONObject();
				for (int i = 0; i < data.length; i++) 
				{
					// A row with category "Approval_Clarification", parameter "ISENABLED" and
					// value "true" becomes {"approval_clarification":{"is_enabled":"true"}}.
					String category = data[i].getString("category").toLowerCase();
					String parameterStr = data[i].getString("parameter");
					String parameter = approvalConfigMap.containsKey(parameterStr)?approvalConfigMap.get(parameterStr): parameterStr.toLowerCase();
					String paramvalue = data[i].getString("paramvalue");
					JSONObject categoryObj =	transfromData.has(category)?transfromData.getJSONObject(category):new JSONObject();
					// The reminder time is stored in minutes and split into hours and minutes, so
					// 135 gives appr_rem_hrs 2 and appr_rem_mins 15. A non-numeric value throws,
					// and the exception is wrapped below.
					if (parameter.equals("scheduletime")) 
					{
						Integer remindTimeInMins = Integer.valueOf(paramvalue);
						categoryObj.put("appr_rem_hrs", Long.valueOf(remindTimeInMins/60));
						categoryObj.put("appr_rem_mins", Long.valueOf(remindTimeInMins%60));
					}
					else 
					{
						categoryObj.put(parameter, paramvalue);
					}
					transfromData.put(category, categoryObj);
				}
				er.setData((JSONObject[]) null);
				er.setData(transfromData);
				// The cache entry is registered against the ApprovalConfigurations table.
				ArrayList<String> tableNames = new ArrayList<String>(Arrays.asList(new String[]{"ApprovalConfigurations"}));
				if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) 
				{
					CacheUtil.addToCache("APPROVAL_CONFIG_JSON_SDADMIN", transfromData,tableNames);
				}
				else 
				{
					CacheUtil.addToCache("APPROVAL_CONFIG_JSON_USER", transfromData,tableNames);
				}
			}
			return;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

/*
 * Adjusts software installation beans at three points in the save flow. Before saving, it drops a
 * manufacturer that is not a JSON object and replaces blank not-nullable fields with "-". On ADD
 * requests flagged as not from a scan, it refuses workstations in the expired or disposed state.
 * For scan-originated requests, it clears added_by.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIConstants;
import com.calvodex.servicedesk.asset.util.ScanUtil;

import java.util.Map;

import org.json.JSONObject;

public class SoftwareInfoValidator extends DefaultEntityValidator
{

	public SoftwareInfoValidator(Entity e)
	{
		super(e);
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
	{
		super.preProcess(diff, currentBean);
		if (!(currentBean.isEmpty()))
		{ 
			if (currentBean.has("software")) {
				JSONObject softwareObject = currentBean.optJSONObject("software");
				if (softwareObject.has("manufacturer")) {
					// optJSONObject returns null for any value that is not an object, so a
					// manufacturer given as a plain string is removed as well as an empty one.
					if (softwareObject.optJSONObject("manufacturer")== null || softwareObject.opt("manufacturer") == "") {
						softwareObject.remove("manufacturer");
					}
				}
			}
			for(String field : SoftwareAPIConstants.SOFTWARE_INSTALLATION_NOT_NULLABLE_FIELDS)
			{
				if(currentBean.has(field))
				{
					String value = currentBean.optString(field);
					// An empty string becomes "-", and other values are left as they are.
					if(value==null || value.equals(""))
					{
						currentBean.put(field, "-");
					}
				}
			}
		}
	}
	
	@Override
	public void validateAndPreProcess (EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
		APIRequest apiRequest= APIContext.getAPIRequest();
		super.validateAndPreProcess(oldBean, newBean);
		// The check runs only when FROM_SCAN is present and false, so requests without the flag
		// skip it. The parent id from the navigation path is the workstation that is checked.
		if ((apiRequest.getTransientValue("FROM_SCAN") != null) && !(CommonUtil.getBoolean(apiRequest.getTransientValue("FROM_SCAN"))) && (apiRequest.operation.equals(EntityOperation.ADD))) {
			Long wsID = apiRequest.navigationInfo.getParentId();
			if(ScanUtil.getInstance().isWSInExpiredDisposedState(wsID))
			{
				throw new SDPAPIException("sdp.swdetailspage.license.notallocated.fact4", 4001);
			}
		}
	}
	
	@Override
	public void fillPlaceHolders(EntityBeanObject oldBean,EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		super.fillPlaceHolders(oldBean, newBean, apiRequest);
		if ((apiRequest.getTransientValue("FROM_SCAN") != null) && (CommonUtil.getBoolean(apiRequest.getTransientValue("FROM_SCAN")))) {
			// Scan-added installations get a JSON null added_by in place of whatever the base
			// placeholders may have filled in.
			newBean.put("added_by",JSONObject.NULL);
		}
	}
}

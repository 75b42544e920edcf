/*
 * Validates department records before they are saved: rejects blank names, copies existing
 * role-association ids onto matching incoming entries, and blocks edits to certain fields when MDH
 * is set up and the caller lacks the SDOrgAdmin role. Translation preprocessing of the input bean
 * runs in preProcess.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DepartmentDOUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepartmentEntityValidator extends DefaultEntityValidator {
	public DepartmentEntityValidator(Entity entity) {
		super(entity);
	}
	
	private static ArrayList<String> esmFieldsList=new ArrayList();
	
	/**
	 * Fills the shared static list on the first call only; synchronized so that concurrent first
	 * calls cannot add the names twice.
	 */
	private static synchronized ArrayList<String> getESMFieldsList()
	{
		if(esmFieldsList.size()==0)
		{
			esmFieldsList.add("name");
			esmFieldsList.add("site");
			esmFieldsList.add("role_associations");
			esmFieldsList.add("description");
			esmFieldsList.add("department_head");
			esmFieldsList.add("deleted");
		}
		return esmFieldsList;
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		String name = newBean.getString("name");
		// A whitespace-only name such as "  " trims to "" and is rejected with code 4001.
		if(name.trim()==null || "".equals(name.trim())) 
		{
			throw new SDPAPIException("Empty Name is not acceptable", 4001);
		}
		if(newBean.has("role_associations") && newBean.getJSONArray("role_associations").length() > 0){ 
			if(oldBean != null && oldBean.has("role_associations") && oldBean.getJSONArray("role_associations").length() > 0) {
				JSONArray oldRoles = oldBean.getJSONArray("role_associations");
				JSONArray newRoles = newBean.getJSONArray("role_associations");
				// For each old association, every new entry with the same org_role id and a user
				// id gets the old association's id. Example: old {id:7, org_role:{id:3}} and new
				// {org_role:{id:3}, user:{id:9}} leaves the new entry with id 7.
				for(int i=0; i<oldRoles.length(); i++) {
					JSONObject oldRole = oldRoles.getJSONObject(i);
					Object roleId = oldRole.getJSONObject("org_role").get("id");
					for(int j=0; j<newRoles.length(); j++){
						JSONObject newRole = newRoles.getJSONObject(j);
						if(newRole.has("org_role") && newRole.getJSONObject("org_role").has("id") && newRole.getJSONObject("org_role").get("id").equals(roleId) && newRole.has("user") && newRole.getJSONObject("user").has("id")){
							newBean.getJSONArray("role_associations").getJSONObject(j).put("id",oldRole.get("id"));
						}
					}
				}
			}
		}
		// Runs after the id copy, so the base validation sees the merged ids.
		super.validateAndPreProcess(oldBean, newBean);
	}
	
	@Override
	protected boolean doNonEditableCheck(Field field,EntityOperation oper,Map<String,FieldDiff> diff,boolean isImport,EntityBeanObject currentBean) throws Exception
	{
		// The base check runs first and its result is returned unchanged; this override can only
		// add exceptions.
		boolean toReturn = super.doNonEditableCheck(field, oper, diff, isImport, currentBean);
		APIRequest apiRequest = APIContext.getAPIRequest();
        if (MDHSettings.getInstance().isMDHSetup() && !apiRequest.isUserInRole("SDOrgAdmin") && diff != null)
        {
            String fieldName = field.getName();
			// The fixed list is checked first, then the list from DepartmentDOUtil; a match in
			// either throws code 4009.
			if(getESMFieldsList().contains(fieldName))
			{
				throw new SDPAPIException("Uneditable field: " + fieldName + " given in input", 4009);
			}
			else
			{
				ArrayList<String> nonEditableFields = DepartmentDOUtil.getInstance().getDepartmentESMAPIFields();
				if(nonEditableFields.contains(fieldName))
				{
					throw new SDPAPIException("Uneditable field: " + fieldName + " given in input", 4009);
				}
			}
        }
        return toReturn;
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		// Passes the bean and this entity's name to the translation preprocessing.
		TranslationUtil.getInstance().preProcessInputData(currentBean, entity.getName());
	}
}

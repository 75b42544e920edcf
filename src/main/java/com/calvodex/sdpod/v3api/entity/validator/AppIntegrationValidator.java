/*
 * Validates app integration records. On add, integrations that need default variables get
 * hostedDomain and appKey entries filled in before the inherited preprocessing runs. On
 * validation, the integration's handler, looked up by name, must pass a connection test.
 * validateAndPreProcess reads the operation from the APIContext request, so it relies on a current
 * request being set.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppIntegrationValidator extends DefaultEntityValidator{

	public AppIntegrationValidator(Entity entity) {
		super(entity);
	}

	/**
	 * Changes the variables array in place. Existing names are collected first, so hostedDomain
	 * and appKey are appended only when missing, and an existing hostedDomain with no value or an
	 * empty value is filled with the scheme and the web URL.
	 */
	private void addDefaulfvariables( JSONArray vars){
		try{
			HashSet<String> vars_hash = new HashSet<>();
			int len = vars.length();
			for( int i =0; i < len; i++){
				JSONObject var = vars.getJSONObject(i);
				vars_hash.add(var.getString("name"));
				if(var.getString("name").equals("hostedDomain")&&  APIContext.getAPIRequest().operation.equals(EntityOperation.ADD)) {
					if( !var.has("value") || var.getString("value").isEmpty() )
					var.put("value", ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl());
				}
			}
			if( !vars_hash.contains("hostedDomain") ){
				vars.put( entity.getNewBeanObject().put("name","hostedDomain").put("value", ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()) );
			}
			if( !vars_hash.contains("appKey")){
				// The app key is a random UUID in upper case, generated once at add time.
				vars.put( entity.getNewBeanObject().put("name","appKey").put("value", UUID.randomUUID().toString().toUpperCase()) );
			}
		}catch(Exception e){
			// Any exception, such as a variable without a name or a null array, ends the step
			// silently and keeps whatever changes were already made.
			return;
		}
	}

	/**
	 * The inherited checks run first. A record without a name, or with no registered handler,
	 * skips the connection test and passes. A failed test is reported as an exception with code
	 * 4001 instead of returning false.
	 */
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception{
		boolean result = true;
        if(!super.validate(diff, currentBean, apiRequest)) {
            return false;
        }
		IntegrationUtil iUtil = IntegrationUtil.getInstance();
		if( currentBean.has("name") ){
			DefaultIntegrationHandler handler = iUtil.getHandler(currentBean.getString("name"));
			if( handler != null ){
				result = handler.testConnection( apiRequest, currentBean, diff );
				if( !result ){
                    throw new SDPAPIException("api.updated.failure",new Object[]{ SDPAPIUtil.getI18NString("common.services")},4001, "integration");
				}
			}
		}

		return result;
	}

    /**
     * Defaults are added before super.validateAndPreProcess so that the inherited processing sees
     * the completed variables list.
     */
    @Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		EntityBeanObject entityJSON = newBean;
		if( entityJSON.has("name") && APIContext.getAPIRequest().operation.equals(EntityOperation.ADD)) {
			if (IntegrationUtil.getInstance().defaultVariablesNeeded(entityJSON.getString("name"))) {
				addDefaulfvariables(entityJSON.getJSONArray("variables"));
			}
		}
		super.validateAndPreProcess(oldBean, newBean);
	}
	

}

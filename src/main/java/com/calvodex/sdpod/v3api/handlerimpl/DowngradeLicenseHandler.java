/*
 * Handles downgrade license entries in the v3 API and adds site scoping only when restricted
 * access is on. In that case, listing queries join SoftwareLicenses to Resources on RESOURCEID and
 * gain site criteria for the requesting user. isAuthorized also checks that user against the
 * linked base license.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;
import org.json.JSONObject;

public class DowngradeLicenseHandler extends DefaultEntityHandler{

	/**-----------------------------------------------------------------------------------------------
     *	Constructor
     *------------------------------------------------------------------------------------------------
     */
	
    public DowngradeLicenseHandler(Entity entity) {
        super(entity);
    }
    
    
    
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
    {
         // Without restricted access, no join or criteria are added to the query here.
         if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
         query.addJoin(new Join("SoftwareLicenses","Resources",new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" },Join.LEFT_JOIN));
        ServiceDeskUtil.getInstance().addSiteCriteria(query,null,apiRequest.userId);
          }
    }
    
    @Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest)	throws Exception
    {
    	boolean isAuthorized =super.isAuthorized(info, definedRoles, beanObj, apiRequest);
    	
    	// This runs only after the base check passes and when base_license is present and not JSON
    	// null. A restricted user who is not allowed on that license ID gets error 4002.
    	if(isAuthorized && beanObj != null && beanObj.has("base_license") && beanObj.get("base_license") != JSONObject.NULL){
    		Long baseLicenseId = beanObj.getJSONObject("base_license").getLong("id");
    		if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), baseLicenseId)){
	              throw new SDPAPIException("sdp.common.noprivilege",4002);
	        }
    	}
    	return isAuthorized;
        	
    }
}

/*
 * Limits upgrade-license access by site when restricted access is on. List queries are joined from
 * the upgrade license through its base license to that license's resource, then given the
 * requesting user's site criteria. Single-record authorization additionally rejects a record whose
 * base license the current user is not allowed to reach.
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

public class UpgradeLicenseHandler extends DefaultEntityHandler
{

	public UpgradeLicenseHandler( Entity entity )
	{
		super( entity );

	}

	@Override
	public void applyScopingRulesForSelectQuery( SelectQuery query, APIRequest apiRequest ) throws Exception
	{
		if( ServiceDeskUtil.getInstance().isRestrictedAccess() )
		{
			// Left joins reach the base license's resource row, which the site criteria added next
			// filter on.
			query.addJoin( new Join( "UpgradeLicenses", "SoftwareLicenses", new String[] { "BASELICENSEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN ) );
			query.addJoin( new Join( "SoftwareLicenses", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN ) );
			ServiceDeskUtil.getInstance().addSiteCriteria( query, null, apiRequest.userId );
		}

	}
         @Override
	public boolean isAuthorized( AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest ) throws Exception
	{
		boolean isAuthorized = super.isAuthorized( info, definedRoles, beanObj, apiRequest );

		// Runs only after the parent grants access and only when the bean carries a non-null
		// base_license object; otherwise the parent's result is returned unchanged.
		if( isAuthorized && beanObj != null && beanObj.has("base_license") && beanObj.get("base_license") != JSONObject.NULL )
		{
	        Long baseLicenseId = beanObj.getJSONObject( "base_license" ).getLong( "id" );
			if ( ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),baseLicenseId)) {
				// Throws rather than returning false, so a denied base license surfaces as a
				// no-privilege API error with code 4002.
				throw new SDPAPIException("sdp.common.noprivilege",4002);
			}
	    }

		return isAuthorized;
	}

}

/*
 * Serves O365 user records. A custom GET operation fetches a user's licence and service details.
 * All other operations go to the default handler. Select queries are joined to the service desk
 * user, portal user and department tables, with resigned users and, for restricted users, other
 * sites filtered out.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.setup.util.O365Util;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Handler class for O365 user entities
 */
public class O365UserEntityHandler extends DefaultEntityHandler {
	
	public O365UserEntityHandler(Entity entity) {
		super(entity);
	}
		
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operationName = apiRequest.convenienceOperationName;
		EntityOperation operation = apiRequest.operation;
		try {
			if(operation == EntityOperation.GET && "fetch_user_licenses_services_data".equals(operationName)) 
			{
				return O365Util.getInstance().fetchUserLicensesServicesDetails(apiRequest.entityId,operationName);
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw new SDPAPIException(4004);
		}
		return super.handleOperation(apiRequest);
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		
		// Every join is a LEFT JOIN, so O365 users without a matching service desk user, portal
		// user or department still appear. The aliases chain the joins, and user_PortalUsers and
		// user_SDUser are the names the criteria below refer to.
		Join sdUserJoin = new Join("O365Users", "SDUser", new String[] {"USERID"}, new String[] {"USERID"}, "O365Users", "user_SDUser", Join.LEFT_JOIN);
		query.addJoin(sdUserJoin);
		Join portalUserJoin = new Join("SDUser", "PortalUsers", new String[] {"USERID"}, new String[] {"USERID"}, "user_SDUser", "user_PortalUsers", Join.LEFT_JOIN);
		query.addJoin(portalUserJoin);
		Join userDeptJoin = new Join("SDUser", "UserDepartment", new String[] {"USERID"}, new String[] {"USERID"}, "user_SDUser", "user_UserDepartment", Join.LEFT_JOIN);
		query.addJoin(userDeptJoin);
		Join deptDefJoin = new Join("UserDepartment", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, "user_UserDepartment", "user_department_DepartmentDefinition", Join.LEFT_JOIN);
		query.addJoin(deptDefJoin);
		Criteria restrictionCriteria = null;
		// The resigned-user filter is applied only when a request is present.
		if(apiRequest != null){
			// skip resigned users (1 = NOT EQUAL)
			restrictionCriteria = new Criteria(Column.getColumn("user_PortalUsers", "STATUS"), "RESIGNED", QueryConstants.NOT_EQUAL);
		}
		// Without a request, the current service desk user id decides the site restriction. Site
		// criteria are merged ahead of the status filter, and the result is combined with any
		// existing query criteria.
		long userId= apiRequest != null ? apiRequest.userId : ServiceDeskUtil.getInstance().getUserId();
		if(ServiceDeskUtil.getInstance().isRestrictedAccess("Assets",userId)){
			restrictionCriteria = SDPAPIUtil.mergeCriteria(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userId, "user_SDUser", "SITEID"), restrictionCriteria);
		}
		query.setCriteria(SDPAPIUtil.mergeCriteria(restrictionCriteria, query.getCriteria()));
	}
	
	@Override
	public String getParentColumnName(Field identifierField, String parentTable, String childTable)
	{
		// O365Users rows link to their parent through ACCOUNTID, and every other child table uses
		// the parent's default column.
		if("O365Users".equals(childTable)){
			return "ACCOUNTID";
		}
		return super.getParentColumnName(identifierField, parentTable, childTable);
	}
}

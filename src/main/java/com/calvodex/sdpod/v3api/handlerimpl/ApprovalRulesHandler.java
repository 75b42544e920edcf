/*
 * Limits approval rule lists on top of the parent's scoping. When the context parameter is
 * "workflow.approval_action", only rules of type everyone_approves, anyone_approves or
 * first_response_action are returned.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

public class ApprovalRulesHandler extends CachedEntityHandler {
	
	public  ApprovalRulesHandler(Entity entity)
	{
		super(entity);
	}

	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		if(apiRequest.inputData != null) {
			String forParam = apiRequest.inputData.getContextParam();
			if ("workflow.approval_action".equals(forParam)) {
				Criteria orgCriteria = query.getCriteria();
				Criteria ruleCriteria = new Criteria(Column.getColumn("ApprovalRule", "RULE_TYPE"),
						new String[]{"everyone_approves", "anyone_approves", "first_response_action"}, QueryConstants.IN);
				// The rule-type filter is added to any existing criteria with AND, or used alone
				// when there is none.
				orgCriteria = (null != orgCriteria) ? orgCriteria.and(ruleCriteria) : ruleCriteria;
				query.setCriteria(orgCriteria);
			}
		}
	}
}

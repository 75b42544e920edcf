/*
 * Narrows place holder list queries according to the context parameter of the current request.
 * getSearchCriteria starts from the inherited criteria and ANDs an extra condition onto it. For
 * "request_notes" it limits results to the request module and a set of names chosen by user type.
 * For the workflow contexts it uses the module's workflow place holder criteria or the chat
 * module, and any other context leaves the criteria unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;

/**
 * Narrows the place holder search criteria according to the context in which the place holders are requested.
 */
public class PlaceHolderHandler extends CachedEntityHandler
{
	public PlaceHolderHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception
	{
		// The inherited criteria may be null; each branch then uses its own criteria alone instead
		// of and-ing.
		Criteria search_criteria = super.getSearchCriteria(input, sq);
		
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		// Without input JSON no narrowing is applied.
		if(apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null) // input JSON may be absent
		{
			String forStr = apiRequest.inputData.getContextParam();
			
			if("request_notes".equals(forStr))
			{
				ArrayList<String> allowedValues = null;
				// Technicians get four names and everyone else only "ticket_owner"; both branches
				// fill the list, so the NAME filter is added in every case.
				if("Technician".equals(ServiceDeskUtil.getInstance().getUserType(apiRequest.userId))){
					allowedValues = new ArrayList<>();
					allowedValues.add("ticket_owner");
					allowedValues.add("requester");
					allowedValues.add("on_behalf_of");
					allowedValues.add("editor");
				}
				else{
					allowedValues = new ArrayList<>();
					allowedValues.add("ticket_owner");
				}
				Criteria moduleCrit = new Criteria(Column.getColumn("PlaceHolders", "MODULE"), "request", QueryConstants.EQUAL, false);
				if(allowedValues != null)
				{
					Criteria allowedCrit  = new Criteria(Column.getColumn("PlaceHolders", "NAME"), allowedValues.toArray(), QueryConstants.IN,false);
					moduleCrit = moduleCrit.and(allowedCrit);
				}
				if(search_criteria == null){
					search_criteria = moduleCrit;
				}
				else{
					search_criteria = search_criteria.and(moduleCrit);
				}
			}
			else if("wfnotification".equalsIgnoreCase(forStr) || "workflow".equalsIgnoreCase(forStr) || "transition.before.criteria".equals(forStr))
			{
				String moduleName = apiRequest.inputData.getInputJSON().optString("module");
				
				// The module must name a known entity with workflow support; otherwise "chat" in
				// any case selects the chat module, and anything else, including an empty module,
				// raises error 4001 on "module".
				if(moduleName != null && Entity.getByName(moduleName) != null && WorkFlowRuleUtil.getInstance(moduleName).isPresent())
				{
					Criteria moduleCrit = WorkFlowRuleUtil.getInstance(moduleName).get().getPlaceHolderCriteria();
					if(search_criteria == null){
						search_criteria = moduleCrit;
					}
					else{
						search_criteria = search_criteria.and(moduleCrit);
					}
				}
				else if("chat".equalsIgnoreCase(moduleName))
				{
					Criteria moduleCrit = new Criteria(Column.getColumn("PlaceHolders", "MODULE"), "chat", QueryConstants.EQUAL, false);
					if(search_criteria == null){
						search_criteria = moduleCrit;
					}
					else{
						search_criteria = search_criteria.and(moduleCrit);
					}
				}
				else {
					throw new SDPAPIException(4001,"module");
				}
			}
		}
		return search_criteria;
	}
}

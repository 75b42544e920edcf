/*
 * Validates multi-level approval requests: adding, editing, acting on and deleting approval levels
 * and the approvals inside them. preProcess fills derived fields first (the next level number, an
 * approver resolved from an org role, the approver's email); validate then runs the module
 * handler's pre-population and the base validation, and dispatches to the level, approval-add or
 * approval-update checks. Module name, module id, stage id, cached level JSON, the latest level
 * and a running add count all travel between methods and bulk sub-requests as transient values on
 * the APIRequest. Each path ends by delegating to the module-specific MLAModuleValidator so
 * modules can add their own rules after the common ones pass.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.internal_event.WorkFlowInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalValidator extends DefaultEntityValidator{
	
    public ApprovalValidator(Entity en) {
        super(en);
    }
    
	/**
	 * Runs the base pre-processing, then fills fields a client may omit. On adding a level with no
	 * "level", it numbers the level one past the latest level of the stage. On adding an approval
	 * that names only an org role, it resolves a user for that role as the approver. On any
	 * approval add that has an approver, it copies that user's email into the bean.
	 */
	@Override
	public void preProcess(Map<String, FieldDiff> diff,EntityBeanObject currentBean) throws Exception 
	{
	    super.preProcess(diff,currentBean);   
	    APIRequest apiRequest=  APIContext.getAPIRequest();
	    String entityName = entity.getName();
	    if(apiRequest.operation.equals(EntityOperation.ADD) && entityName.contains("approval_level") && !currentBean.has("level"))
	    {
	    	String module = apiRequest.getTransientValue("approval_module").toString();
			Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id"); 
			Long stageId = (Long) apiRequest.getTransientValue("stageid");
    		JSONObject latestLevelJSON = null;
    		// Reuses the latest level that validateApprovalLevel stores under LATEST_LEVEL when it
    		// has already run; otherwise it looks the latest level up for this module and stage.
    		latestLevelJSON = (JSONObject) apiRequest.getTransientValue("LATEST_LEVEL");
    		if(latestLevelJSON==null){
    			latestLevelJSON = MultiLevelApprovalUtil.getInstance().getLastApprovalLevelAPI(moduleId,module,stageId,apiRequest, null);
        	}
    		// If there is no previous level, maxLevel stays 0 and the new level gets number 1. If
    		// the latest level has level 3, the new one gets 4.
    		int maxLevel=0;
    		if(latestLevelJSON!=null && latestLevelJSON.has("approval_level")){
    			JSONObject approvalLevel = latestLevelJSON.getJSONObject("approval_level");
    			if(approvalLevel != null)
    			{
    				maxLevel = approvalLevel.getInt("level");
    			}
    		}
    		currentBean.put("level", maxLevel+1);
	    }
        
        if(apiRequest.operation.equals(EntityOperation.ADD) && ((MultiLevelApprovalUtil.getInstance().isDescendantOfApproval(entity)))){
            // An explicit approver wins: the org role is resolved only when no approver was given.
            // If no user holds the role, the map lacks the key and no approver is set here.
            if(currentBean.has("org_role") && !currentBean.has("approver")) {
				ArrayList<Long> orgRoleIds = new ArrayList<>();
                Long orgRole = currentBean.getJSONObject("org_role").getLong("id");
                orgRoleIds.add(orgRole);
                Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName, apiRequest.navigationInfo);
    			String module = MultiLevelApprovalUtil.getInstance().getModule();
                MLAModuleListener mlaModuleListener = MultiLevelApprovalUtil.getInstance().getMlaModuleListener(module);
                // The listener supplies the user whose role holders are looked up and the queue
                // used for custom roles. The single-entry list limits the lookup to the one
                // requested role.
                Map<Long,Long>  roleVsUser=getUserIdforOrgRole(orgRoleIds,mlaModuleListener.getUserIdForOrgRoles(apiRequest, null, moduleId, null),mlaModuleListener.getQueueIdForOrgRoles(apiRequest, null, moduleId));
                if(roleVsUser.containsKey(orgRoleIds.get(0)))
                {
					Long approverId = roleVsUser.get(orgRoleIds.get(0));
					EntityBeanObject approverJson = EntityBeanUtil.getTempObject("user", approverId);
		            currentBean.put("approver", approverJson);
                }
            } 
            // The email is taken from the approver, whether the client sent it or it was just
            // resolved from the org role.
            if(currentBean.has("approver")) {
            	Long userId = currentBean.getJSONObject("approver").getLong("id");
        		String email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
        		currentBean.put("email", email);
            }   
	   }	
	}
	
	/**
	 * Lets the module handler pre-populate the bean before base validation so defaults are present
	 * when mandatory checks run. It returns early when base validation fails. On success it picks
	 * a path by entity name and operation: level checks for approval_level entities, add checks
	 * for approvals, and actor and action checks for approval updates.
	 */
	@Override
	public boolean validate(Map<String,FieldDiff> diff,EntityBeanObject currentBeandy, APIRequest apiRequest) throws Exception
	{
	    String entityName = entity.getName();
	    
	    String module = apiRequest.getTransientValue("approval_module").toString();
	    Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
	    MLAModuleHandler mlaModuleHandler = MultiLevelApprovalUtil.getInstance().getMlaModuleHandler(module);
	    mlaModuleHandler.prePopulateData(moduleId,currentBeandy,entityName,apiRequest.operation);
	    
	    boolean isValidated = super.validate(diff, currentBeandy, apiRequest);
		if(!isValidated){
			return isValidated;
		}
        
        //Skip the remaining validation when basic validation is disabled
        if(apiRequest.requestPolicy.skipBasicValidation){
            if(apiRequest.isBulkOperation()){
            	JSONObject levelJSON =(JSONObject) apiRequest.getTransientValue("approval_level");
            	if(levelJSON == null)
            	{
            		levelJSON = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, apiRequest.navigationInfo.getParentId(), apiRequest);
            		apiRequest.setTransientValue("approval_level",levelJSON);
            	}
            }
            return true;
        }
        if(entityName.contains("approval_level")){
            validateApprovalLevel(diff,currentBeandy, apiRequest);
        }
        else if((MultiLevelApprovalUtil.getInstance().isDescendantOfApproval(entity))&& apiRequest.operation.equals(EntityOperation.ADD))
        {
        	validateApproval(diff, currentBeandy, apiRequest);
        } 
        else if((MultiLevelApprovalUtil.getInstance().isDescendantOfApproval(entity))&& apiRequest.operation.equals(EntityOperation.UPDATE))
        {
        	// On update, the request's entity id is the approval being acted on, and its level
        	// comes embedded in the approval JSON.
        	Long approvalId =  apiRequest.entityId;
        	JSONObject currentApproval = MultiLevelApprovalUtil.getInstance().getApprovalJSONFromAPIRequest(apiRequest,approvalId);
        	JSONObject approvalLevel = currentApproval.getJSONObject("approval_level");
        	Long userId = apiRequest.userId ;        	
        	// Only the user named as approver on the record may update it. The comparison uses the
        	// approver id, not any on-behalf-of approver.
        	if( !userId.equals(currentApproval.getJSONObject("approver").getLong("id"))){
        		throw new SDPAPIException("api.mla.not.authorized.take.action", 4201, "approval");
        	}
        	validateApprovalActions(apiRequest, approvalLevel, currentApproval);
        }  
	    
		return isValidated;
	}
	
	/**
	 * Checks one approval being added to the level that the navigation parent identifies. It
	 * requires exactly one of approver or org role and enforces the approved-level rule. It
	 * rejects a duplicate approver (or duplicate role) among non-deleted approvals and caps the
	 * count of live approvals per level. In bulk adds it shares the level JSON and a
	 * remaining-items count across sub-requests through transient values.
	 */
	public void validateApproval(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
	{
		boolean hasApprover = currentBean.has("approver");
		boolean hasOrgRole = currentBean.has("org_role");
		
		// XOR: giving both an approver and an org role, or neither, is rejected.
		if(!(hasApprover ^ hasOrgRole))
		{
			throw new SDPAPIException("api.mla.common.add.approval.mandatory.msg", 4201, "approval_level");
		}
		
		String module = apiRequest.getTransientValue("approval_module").toString();
		// Org-role approvals are allowed only when the module's approval_levels config supports
		// the "org_role" field.
		if(hasOrgRole && !CommonUtil.getInstance().isConfigSupported("org_role",null,module,"approval_levels"))
		{
        	throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD.getCode(), "org_role"); 
		}
		
		Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
		MLAModuleValidator mlaModuleValidator = MultiLevelApprovalUtil.getInstance().getMlaModuleValidator(module);
		
		boolean level_from_cache = false;
		JSONObject levelJSON =null;
		// In a bulk add, the first sub-request fetches the level and caches it. Later sub-requests
		// reuse the cached level and mark level_from_cache so its approvals are refreshed below.
		if(apiRequest.isBulkOperation()){
			levelJSON = (JSONObject)apiRequest.getTransientValue("approval_level");
			if(levelJSON==null){
				levelJSON = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, apiRequest.navigationInfo.getParentId(), apiRequest);
				apiRequest.setTransientValue("approval_level",levelJSON);
			}else{
				level_from_cache = true;
			}
		}
		else{
			levelJSON = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, apiRequest.navigationInfo.getParentId(), apiRequest);
		}
		Long levelStatus = levelJSON.getJSONObject("status").getLong("id");
		//prevent adding an approval to an already approved level
		if(levelStatus.equals(MultiLevelApprovalUtil.approved) &&!mlaModuleValidator.allowApprovalAdditionToApprovedLevel(moduleId, levelJSON.getLong("id")) )
		{
			throw new SDPAPIException("api.mla.common.add.approval.previouslevel.error", 4201, "approval_level");
		}
		
		// A cached level's approval list predates the approvals that earlier sub-requests added,
		// so it is re-read before counting and duplicate checks, and the refreshed level is cached
		// again.
		if(level_from_cache == true){
			levelJSON.put("approvals",MultiLevelApprovalUtil.getInstance().getApprovalsAPI(moduleId,module,apiRequest, apiRequest.navigationInfo.getParentId()));
			apiRequest.setTransientValue("approval_level",levelJSON);
		}
		
    	// countToBeadded holds how many approvals are still to be added, including this one. For a
    	// bulk input array of 3, the first call sets 3, the next 2, then 1. A single non-array
    	// input always uses 1.
    	Integer countToBeadded = (Integer) apiRequest.getTransientValue("countToBeadded");
    	if(apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getBeanObjectArrayInInput()!=null){
    		if(countToBeadded == null){
    			countToBeadded = apiRequest.inputData.getBeanObjectArrayInInput().length;
    		}else{
    			countToBeadded--;
    		}
        }
    	else{
    		countToBeadded = 1;
    	}
    	apiRequest.setTransientValue("countToBeadded",countToBeadded);
    	// Failure messages for sub-requests go onto the parent request's response, so each item's
    	// error reaches the bulk result before the exception is thrown.
    	APIRequest originalAPIRequest = apiRequest.isSubRequest() ?  ((APIRequest.SubApiRequest) apiRequest).getParentRequest() : apiRequest;
		Optional<EntityInternalEvent> workFlowInternalEvent = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(originalAPIRequest).entityInternalEvent;
		// When the add comes from a workflow internal event, the org role is not resolved to a
		// user here. The duplicate check then compares org roles instead of approvers.
		boolean fromCTorWorkflow = workFlowInternalEvent.isPresent() && workFlowInternalEvent.get() instanceof  WorkFlowInternalEvent;
        
		if(hasOrgRole && !fromCTorWorkflow) {
			ArrayList<Long> orgRoleIds = new ArrayList<>();
            Long orgRole = currentBean.getJSONObject("org_role").getLong("id");
            orgRoleIds.add(orgRole);
            MLAModuleListener mlaModuleListener = MultiLevelApprovalUtil.getInstance().getMlaModuleListener(module);
            Map<Long,Long>  roleVsUser=getUserIdforOrgRole(orgRoleIds,mlaModuleListener.getUserIdForOrgRoles(apiRequest, null, moduleId, null),mlaModuleListener.getQueueIdForOrgRoles(apiRequest, null, moduleId));
            if(roleVsUser.containsKey(orgRoleIds.get(0)))
            {
				Long approverId = roleVsUser.get(orgRoleIds.get(0));
				EntityBeanObject approverJson = EntityBeanUtil.getTempObject("user", approverId);
	            currentBean.put("approver", approverJson);
	            // Once a user is resolved, the duplicate check below compares by approver rather
	            // than by org role.
	            hasApprover = true;
            }
        }
		JSONArray approvals = levelJSON.getJSONArray("approvals");
		Object max_approvals_in_level = null;
		// Custom modules may set their own per-level limit in config. For example, a value of "3"
		// caps a level at 3 live approvals. Otherwise the module validator's default applies.
		if(SDModuleUtil.getModuleDetails(module)!=null && SDModuleUtil.getModuleDetails(module).isCustomModule()){
			max_approvals_in_level = CommonUtil.getInstance().getValeFromConfig("max_approvals_in_level",module,"approval_levels");
		}
		int maxAllowedApprovals = max_approvals_in_level != null ?  Integer.parseInt(max_approvals_in_level.toString()) :mlaModuleValidator.getMaxAllowedApprovals();
		int count = 0;
		for(int i=0;i<approvals.length();i++)
		{
			JSONObject approval = approvals.getJSONObject(i);
			boolean isDeleted = approval.getBoolean("deleted");
			// Deleted approvals are still scanned, but they neither count toward the limit nor
			// trigger duplicate errors.
			if(!isDeleted)
			{
				count ++;
			}
			if(hasApprover)
			{
				Long approverToAdd = currentBean.getJSONObject("approver").getLong("id");
				if(approval.get("approver") instanceof JSONObject){
					
					Long approverId = approval.getJSONObject("approver").getLong("id");
					// An approval with an on-behalf-of approver is matched on that user instead of
					// the nominal approver. For example, for approver 10 with on-behalf-of
					// approver 20, adding user 20 is a duplicate and adding user 10 is not.
					Long obo_approverId = approval.has("obo_approver") && approval.optJSONObject("obo_approver") != null ? (Long) approval.getJSONObject("obo_approver").optLong("id") : null;
					
					if(!isDeleted && ((obo_approverId != null && approverToAdd.equals(obo_approverId))||(obo_approverId == null && approverToAdd.equals(approverId)))) 
					{
						if(apiRequest.isSubRequest()){
							EntityMessages messages = new EntityMessages();
							String name =ServiceDeskUtil.getInstance().getUserName(approverToAdd); 
							// For sub-requests with an org role, the message names the user and
							// the role, such as "name(role name)". The thrown exception carries
							// only the user name.
							if(hasOrgRole){
								Long orgRoleToAdd = currentBean.getJSONObject("org_role").getLong("id");
								name=name+"("+((JSONObject)APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("org_role"),orgRoleToAdd)).getString("name")+")";
							}
							
                            messages.addFailure(new SDPAPIException("api.mla.common.approval.already.exist", new String[]{name}, 4201, "approval_level"));
                            originalAPIRequest.er.addMessages(messages);
						}
						throw new SDPAPIException("api.mla.common.approval.already.exist", new String[]{ServiceDeskUtil.getInstance().getUserName(approverToAdd) }, 4201, "approval_level");
					}
				}	
			}	
			else if(hasOrgRole && approval.get("org_role") instanceof JSONObject)
			{
				Long orgRoleId = approval.getJSONObject("org_role").getLong("id");
				Long orgRoleToAdd = currentBean.getJSONObject("org_role").getLong("id");
				if(!isDeleted && orgRoleToAdd.equals(orgRoleId)){
	                throw new SDPAPIException("api.mla.common.role.already.exist",  new Long[] { orgRoleToAdd }, 4201, "org_role");
				}
			}
		}
		
		// The total is live approvals plus those still to be added. With a limit of 5, 3 live
		// approvals and 3 pending adds, 6 exceeds 5 and the add is rejected.
		count += countToBeadded;
		if(count > maxAllowedApprovals)
		{
        	// The rejected item was not added. Incrementing cancels the decrement the next
        	// sub-request applies, so the next item computes the same remaining count as this one.
        	countToBeadded++;
        	apiRequest.setTransientValue("countToBeadded",countToBeadded);
        	if(apiRequest.isSubRequest()){
        		EntityMessages messages = new EntityMessages();
                messages.addFailure(new SDPAPIException("api.mla.common.max.approval.error",Integer.valueOf(maxAllowedApprovals), 4201, "approval"));
                originalAPIRequest.er.addMessages(messages);
        	}
        	throw new SDPAPIException("api.mla.common.max.approval.error",Integer.valueOf(maxAllowedApprovals), 4201, "approval");
        }
		mlaModuleValidator.validateApproval(diff, currentBean, apiRequest);
	}
	
	/**
	 * Checks level adds and edits against the non-deleted levels of the current stage. Adds must
	 * stay under the level limit, the previous level must have an approver, embedded approvals
	 * must stay within the per-level limit, and workflow-driven levels must come from the flow
	 * builder. Edits must not touch approved levels, and an update may not change the stage. Level
	 * names must be unique in the stage, and status or comment changes are allowed only on the
	 * current level.
	 */
	public void validateApprovalLevel(Map<String,FieldDiff> diff,EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
	{
		String module = apiRequest.getTransientValue("approval_module").toString();
		Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
		MLAModuleValidator mlaModuleValidator = MultiLevelApprovalUtil.getInstance().getMlaModuleValidator(module);
		JSONArray levels;
		EntityOperation operation =apiRequest.operation;
		JSONObject searchCriteria=MultiLevelApprovalUtil.getInstance().getSearchCriteria("deleted",false,"=");
		levels =MultiLevelApprovalUtil.getInstance().getApprovalLevels(module,moduleId,(Long)apiRequest.getTransientValue("stageid"),searchCriteria,null, apiRequest,null);
		
		if(EntityOperation.ADD.equals(operation)){
			Long stageId = (Long) apiRequest.getTransientValue("stageid");
			int count = MultiLevelApprovalUtil.getInstance().getApprovalLevelCount(moduleId, stageId, module, apiRequest);
			int maxAllowedApprovalLevels = mlaModuleValidator.getMaxAllowedApprovalLevels(moduleId);
			int maxAllowedApprovals = mlaModuleValidator.getMaxAllowedApprovals();
			// The level count is checked before adding, so with a limit of 5 and 5 existing levels
			// the add fails.
			if (count >= maxAllowedApprovalLevels) {
				throw new SDPAPIException("api.mla.common.max.approvallevel.error", Integer.valueOf(maxAllowedApprovalLevels), 4201, "approval_level");
			} 			
			JSONObject latestLevelJSON = getLatestApprovalLevel(levels, module, moduleId);
			// Cached for preProcess, which numbers the new level from this latest level.
			apiRequest.setTransientValue("LATEST_LEVEL",latestLevelJSON);
			// The previous latest level must already have at least one approval before a new level
			// can follow it.
			if(latestLevelJSON!=null && latestLevelJSON.has("approval_level")){
				JSONArray approvalsArray = latestLevelJSON.getJSONArray("approval");
				if(approvalsArray ==null || (approvalsArray!=null && approvalsArray.length()==0))
				{
					throw new SDPAPIException("api.mla.common.approvallevel.approver.notfound", 4201, "approval_level");
				}
			}
			
			// Approvals embedded in the level add are capped with the module validator's per-level
			// limit, not the custom-module config value that validateApproval uses.
			if(currentBean.has("approvals") && currentBean.getJSONArray("approvals").length() >maxAllowedApprovals)
			{
				throw new SDPAPIException("api.mla.common.max.approval.error",Integer.valueOf(maxAllowedApprovals), 4201, "approval");
			}
			Boolean isWorkFlowApproval =  FlowBuilderUtil.getInstance(module).isPresent() && FlowBuilderUtil.getInstance(module).get().isWorkFlowApproval(moduleId) ;
			if(isWorkFlowApproval){
				Optional<EntityInternalEvent> internalEvent = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).entityInternalEvent;
				// For modules whose approvals are driven by a flow builder workflow, levels may be
				// created only by a flow-builder internal event, not directly through the API.
				if(!(internalEvent.isPresent() && WorkFlowConfig.WorkFlowType.FLOW_BUILDER.equals(((WorkFlowInternalEvent)internalEvent.get()).getWorkFlowType()))){
					throw new SDPAPIException("approval.create.from.workflow", Entity.getByName(module).getDisplayValue(),4002,null);
				}
			}
		}
		
		if(EntityOperation.UPDATE.equals(operation)){
			EntityBeanObject oldbean = apiRequest.authInfo.oldBean;
			Long level_status = oldbean.getJSONObject("status").getLong("id");
			// The stored bean before the edit decides this, so an approved level cannot be edited
			// even if the edit would change its status.
			if(level_status.equals(MultiLevelApprovalUtil.approved)){
				throw new SDPAPIException("api.mla.common.previous.level.edit.error", 4201, "approval_level");
			}
		}
		
		if(EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)){
			String levelNametoBeAdded = currentBean.getString("name");
			for(int j=0;j<levels.length();j++){
				String name=levels.getJSONObject(j).getString("name");
				// On add, any level with the same name clashes. On update, a clash is a same-named
				// level with a different id, so a level may keep its own name.
				if(name.equals(levelNametoBeAdded) && (EntityOperation.ADD.equals(operation) || (EntityOperation.UPDATE.equals(operation) && levels.getJSONObject(j).getLong("id")!=currentBean.getLong("id")))){
					if(!ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId)){
						throw new SDPAPIException("api.mla.common.level.same.name.error.msg", 4201, "approval_level");
					}else{
						// The system user is not blocked; the name gets a random suffix from 0 to
						// 99, so "Level 1" becomes something like "Level 1_42".
						currentBean.put("name",name+"_"+new SecureRandom().nextInt(100));
					}
				}
			}
		}
		
		/*------------------ status change validation-------------------*/ 
		if(EntityOperation.UPDATE.equals(operation))
		{	
			if(diff.containsKey("status"))
			{
				FieldDiff fieldDiff = diff.get("status");
				Long oldStatus = Long.parseLong(fieldDiff.getOldValue().toString());
				Long newStatus = Long.parseLong(fieldDiff.getNewValue().toString());
				// A level whose approval has not been sent yet cannot jump straight to approved or
				// denied.
				if((MultiLevelApprovalUtil.approved.equals(newStatus) || MultiLevelApprovalUtil.denied.equals(newStatus)) && MultiLevelApprovalUtil.to_be_sent.equals(oldStatus))
				{
					throw new SDPAPIException("api.mla.common.approve.reject.error.msg", 4201, "approval_level");
				}
			}
			if(diff.containsKey("status") || diff.containsKey("comments"))
			{
				Long levelId = apiRequest.entityId;
				// Status and comments may change only on the level that is currently active for
				// the module record.
				boolean isCurrentLevel = MultiLevelApprovalUtil.getInstance().isCurrentLevel(apiRequest, moduleId, levelId, module);
				
				if(!isCurrentLevel)
				{
					throw new SDPAPIException("api.mla.common.current.level.notmatched.statuscomment.error", 4201, "approval");
				}
			}
			if(diff.containsKey("stage"))
			{
				FieldDiff fieldDiff = diff.get("stage");
				Long oldStatus = Long.parseLong(fieldDiff.getOldValue().toString());
				Long newStatus = Long.parseLong(fieldDiff.getNewValue().toString());
				// The stage value must not change on update; any differing stage id is rejected.
				if(!oldStatus.equals(newStatus))
				{
					throw new SDPAPIException("apicodes.30002", 4201, "stage");
				}
				
			}
		}
		
		mlaModuleValidator.validateApprovalLevel(diff, currentBean, apiRequest);
	}
	
	/**
	 * Picks the level with the highest id as the latest. For ids 5, 9 and 7 it picks 9 and returns
	 * that level under "approval_level" with its approvals under "approval". With no levels, it
	 * returns an empty object, not null, so callers check for the "approval_level" key.
	 */
	private JSONObject getLatestApprovalLevel(JSONArray levels,String module,Long moduleId) throws Exception
	{
		Long latestLevelId = null;
	    JSONObject letestLevelJSON = null;
	    JSONObject jsonObject = new JSONObject();
		for(int j=0;j<levels.length();j++){
			JSONObject level = levels.getJSONObject(j);
			Long levelId = level.getLong("id");
			if (latestLevelId == null || levelId > latestLevelId) {
		        latestLevelId = levelId;
		        letestLevelJSON = level;
		    }
		}
		if(latestLevelId!=null)
		{
			jsonObject.put("approval_level", letestLevelJSON);
	    	jsonObject.put("approval",MultiLevelApprovalUtil.getInstance().getApprovalsAPI(moduleId,module, null, latestLevelId));
		}
		return jsonObject;
	}
	
	/**
	 * Works out the status an approve, reject or status-edit action on an approval should set, and
	 * validates the action. With skipBasicValidation, the status is returned without any checks.
	 * Otherwise the approval must not be deleted, and comments must be present (unless the module
	 * allows them empty) and within the module's maximum length. The level must be in the current
	 * stage, the approval must have been sent, and the level must still accept actions.
	 */
	public Long validateApprovalActions(APIRequest apiRequest,JSONObject approvalLevel,JSONObject approval) throws Exception
	{
		String module = apiRequest.getTransientValue("approval_module").toString();
		JSONObject input = apiRequest.inputData.getInputJSON().getJSONObject("approval");
		String comments = null;
		if(input.has("comments")){
			 comments = apiRequest.inputData.getInputJSON().getJSONObject("approval").getString("comments");
		}
		
		String operation = apiRequest.convenienceOperationName;
		
		//Default status when no specific operation matches
		Long statusId = MultiLevelApprovalUtil.pending;
		// "approve" maps to approved and "reject" maps to denied. Without a convenience operation,
		// the status id comes from the input body. Any other operation name keeps pending.
		if("approve".equals(operation)){
			statusId = MultiLevelApprovalUtil.approved;
		}else if("reject".equals(operation)){
			statusId = MultiLevelApprovalUtil.denied;
		}else if(operation == null){
			statusId = input.getJSONObject("status").getLong("id");
		}
		
		if(apiRequest.requestPolicy.skipBasicValidation){
			return statusId;
		}
		
		MLAModuleValidator mlaModuleValidator = MultiLevelApprovalUtil.getInstance().getMlaModuleValidator(module);
    	
		Long currentLevelStatusId = approvalLevel.getJSONObject("status").getLong("id");
		Long currentStatusId = approval.getJSONObject("status").getLong("id");
		
		if(approval.getBoolean("deleted"))
		{
			throw new SDPAPIException("api.mla.common.approval.level.deleted", 4201, "approval");
		}

		
		// Blank means null or only whitespace. Whether blank is allowed depends on the module and
		// the operation name.
		if((comments == null || "".equals(comments.trim()) ) &&  !mlaModuleValidator.allowEmptyComments(operation))
		{
			throw new SDPAPIException("sdp.changedetails.comments.emptyalert", 4201, "approval");
		}
		
		if(comments != null && (comments.length() > mlaModuleValidator.getMaximumCommentsLength()))
		{
			throw new SDPAPIException("api.approval.clarification.comment.maxlength",mlaModuleValidator.getMaximumCommentsLength(), 4201, "approval");
		}
		
		if(!checkCurrentStage(apiRequest))
		{
			throw new SDPAPIException("api.mla.common.current.stage.notmatched", 4201, "approval");
		}
		
		if(currentStatusId.equals(MultiLevelApprovalUtil.to_be_sent))
		{
			throw new SDPAPIException("api.mla.mail.not.sent", 4201, "approval");
		}
		
		// Actions are accepted only while the level is pending, pending clarification or denied.
		// Any other level status is rejected.
		if(!(currentLevelStatusId.equals(MultiLevelApprovalUtil.pending) || currentLevelStatusId.equals(MultiLevelApprovalUtil.pending_clarification) || currentLevelStatusId.equals(MultiLevelApprovalUtil.denied)))
		{
			throw new SDPAPIException("api.mla.common.current.level.for.approval.notmatched", 4201, "approval");
		}
		
		mlaModuleValidator.validateApprovalActions(apiRequest,approvalLevel);
		return statusId;
	}
	
	/**
	 * Works out the status for approving or rejecting a whole level, then requires the level to be
	 * non-deleted, among the current levels of its stage and in the current stage. The level's
	 * approval must have been sent, and the requested status must differ from the level's current
	 * one, so repeating the same action is rejected.
	 */
	public Long validateApprovalLevelActions(APIRequest apiRequest,JSONObject approvalLevel) throws Exception
	{
		String module = apiRequest.getTransientValue("approval_module").toString();

		String operation = apiRequest.convenienceOperationName;
		Long levelId = apiRequest.entityId;
		
		Long statusId = null;
		if("approve".equals(operation)){
			statusId = MultiLevelApprovalUtil.approved;
		}else if("reject".equals(operation)){
			statusId = MultiLevelApprovalUtil.denied;
		}
		
		if(apiRequest.requestPolicy.skipBasicValidation){
			return statusId;
		}
		
		Long currentStatusId = approvalLevel.getJSONObject("status").getLong("id");

		if(approvalLevel.getBoolean("deleted"))
		{
			throw new SDPAPIException("api.mla.common.approval.deleted", 4201, "approval");
		}

		
		// The current levels are looked up for the parent record and for the stage stored for this
		// level, so a level from another stage never matches.
		ArrayList<Long> currentLevels= MultiLevelApprovalUtil.getInstance().getCurrentLevelIds(apiRequest.navigationInfo.getParentId(),apiRequest.navigationInfo.getParentEntity().getName(),MultiLevelApprovalUtil.getInstance().getStageIdFromDB(levelId));
		if(currentLevels==null || (!currentLevels.contains(levelId))){
			throw new SDPAPIException("api.mla.common.current.level.notmatched", 4201, "approval");
		}
		
		
		if(!checkCurrentStage(apiRequest))
		{
			throw new SDPAPIException("api.mla.common.current.stage.notmatched", 4201, "approval");
		}
		
		if(MultiLevelApprovalUtil.to_be_sent.equals(currentStatusId))
		{
			throw new SDPAPIException("api.mla.mail.not.sent", 4201, "approval_level");
		}
		
		if(statusId.equals(currentStatusId))
		{
			throw new SDPAPIException("api.mla.action.already.taken",  4201, "approval");
		}
		MLAModuleValidator mlaModuleValidator = MultiLevelApprovalUtil.getInstance().getMlaModuleValidator(module);
		mlaModuleValidator.validateApprovalLevelActions(apiRequest,approvalLevel);
		return statusId;
	}
	
	/**
	 * No common rule applies to resetting levels; the check is left entirely to the module
	 * validator.
	 */
	public void validateResetApprovalLevels(APIRequest apiRequest) throws Exception {
		
		String module = apiRequest.getTransientValue("approval_module").toString();
		MLAModuleValidator mlaModuleValidator = MultiLevelApprovalUtil.getInstance().getMlaModuleValidator(module);
		mlaModuleValidator.validateResetApprovalLevels(apiRequest);
		
	}
	
	public void validateSendForRecommendation(APIRequest apiRequest,String module,Long levelId,Long moduleId) throws Exception
	{
		if(apiRequest.requestPolicy.skipBasicValidation){
			return;
		}
		
		if(!checkCurrentStage(apiRequest))
		{
			throw new SDPAPIException("api.mla.common.current.stage.notmatched", 4201, "approval");
		}
		
		MLAModuleValidator mlaModuleValidator = MultiLevelApprovalUtil.getInstance().getMlaModuleValidator(module);
		// Sending for recommendation needs the level to be current, unless the module allows
		// additions to an approved level.
		if(!(MultiLevelApprovalUtil.getInstance().isCurrentLevel(apiRequest,moduleId,levelId,module) || mlaModuleValidator.allowApprovalAdditionToApprovedLevel(moduleId, levelId)))
		{
			throw new SDPAPIException("api.mla.common.current.level.notmatched", 4201, "approval");
		}
		mlaModuleValidator.validateSendForRecommendation(apiRequest, module, levelId, moduleId);
	}
	
	/**
	 * Both checks read the stored bean before deletion. An approval that is already approved or
	 * denied cannot be deleted, and neither can an approved level.
	 */
	public void validateDelete(String entityName,Long moduleId,String module,APIRequest apiRequest) throws Exception
	{
		if((MultiLevelApprovalUtil.getInstance().isDescendantOfApproval(apiRequest.entity)))
		{
			JSONObject approval = apiRequest.authInfo.oldBean; 
			Long status = approval.getJSONObject("status").getLong("id");
			if(status.equals(MultiLevelApprovalUtil.approved) || status.equals(MultiLevelApprovalUtil.denied)){
				throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval");
			}
		}
		if(entityName.contains("approval_level"))
		{
			JSONObject approvalLevel = apiRequest.authInfo.oldBean;
			Long status = approvalLevel.getJSONObject("status").getLong("id");
			if(status.equals(MultiLevelApprovalUtil.approved)){
				throw new SDPAPIException("api.mla.common.cannot.delete.approved.level", 4201, "approval");
			}
		}
	}
	
	/**
	 * Returns true when no stage id is set on the request, so stage-less flows pass. Otherwise the
	 * request's stage must equal the record's current stage from the module handler.
	 */
	private boolean checkCurrentStage(APIRequest apiRequest) throws Exception
	{
		Long stageIdForLevel =(Long) apiRequest.getTransientValue("stageid");
		
		if(stageIdForLevel== null){
			return true;
		}
		 
		// The module id is parsed from its string form, so any transient value type whose text is
		// a number is accepted here.
		Long moduleId =  Long.parseLong(apiRequest.getTransientValue("approval_module_id").toString());
		String module = apiRequest.getTransientValue("approval_module").toString();
		MLAModuleHandler mlaModuleHandler = MultiLevelApprovalUtil.getInstance().getMlaModuleHandler(module);
		
		Long currentStageId = mlaModuleHandler.getCurrentStageId(moduleId);
		
		return (stageIdForLevel).equals(currentStageId);
	}
    /**
     * Maps each requested org role id to one user who holds that role for the given user. Role 1
     * resolves through the department head, role 2 through the reporting manager, and ids above 2
     * through role assignments scoped by the queue id. Roles with no holder are left out of the
     * map, so callers test containsKey before using a result.
     */
    public HashMap  getUserIdforOrgRole(ArrayList approverDesigList,Long userid,Long getQueueIdForOrgRoles) throws Exception
    {        
        HashMap roleUserMp = new HashMap();
        
        DataObject desigListDO = MultiLevelApprovalUtil.getInstance().getOrgRoles();
       
        Criteria apprCrit = null;
        // With a null or empty role list, no criteria is built and the rows are read without a
        // role filter.
        if (approverDesigList!=null&& !approverDesigList.isEmpty()) {
            
            apprCrit= new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), approverDesigList.toArray(), QueryConstants.IN);
            
        }
        
        Iterator itr = desigListDO.getRows("OrgRoles", apprCrit);
        
        while(itr.hasNext())
        {
            Row row=(Row)itr.next();
            Long orgRoleID = (Long)row.get("ORGROLEID");
            if(orgRoleID.longValue()==1) //by default orgroleid 1 is department head.
            {
                Long roleUserID=UserAdminUtil.getInstance().getUserDepartmentHead(userid);
                if (roleUserID!=null) {
                    roleUserMp.put(orgRoleID, roleUserID);
                }                
            }
            else if(orgRoleID.longValue()==2)// by default orgroleid 2 is reporting head.
            {
                Long roleUserID = UserAdminUtil.getInstance().getReportingTo(userid);
                if (roleUserID!=null) {
                    roleUserMp.put(orgRoleID, roleUserID);
                }
                
            }
            else if(orgRoleID > 2) {
                ArrayList roleUserIds =RoleUtils.getInstance().getOrgRoleUserFor(userid, orgRoleID, getQueueIdForOrgRoles);
                // When several users hold a custom role, only the first one returned becomes the
                // approver.
                if(roleUserIds.size() > 0) {
                    roleUserMp.put(orgRoleID, roleUserIds.get(0));
                }
            
            }
        }
        return roleUserMp;
    }

}

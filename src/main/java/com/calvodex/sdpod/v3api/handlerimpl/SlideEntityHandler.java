/*
 * Handles tour slides. It writes a user audit entry for each non-GET request that is not an
 * internal call. It implements the enable, disable and reorder convenience operations and allows
 * media values to be copied. For GET on media, it narrows access for users who lack SDAdmin.
 * Reorder first creates a draft of a tour that has none, then maps the incoming slide list onto
 * the draft slides by position before a bulk update.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.ProductTourUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlideEntityHandler extends DefaultEntityHandler {
	public SlideEntityHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		final String convenienceOperationName = apiRequest.convenienceOperationName;
		if(!EntityOperation.GET.equals(apiRequest.operation) && !apiRequest.isInternalCall()) {
			final JSONObject data = new JSONObject();
			final String entityName = apiRequest.entity.getName();
			final Long entityId = apiRequest.entityId;
			
			// A nested request records the parent entity as module and this entity as sub_module;
			// a top-level request records this entity as module.
			if(apiRequest.navigationInfo != null) {
				data.put("module", apiRequest.navigationInfo.getParentEntity().getName());
				data.put("module_id", apiRequest.navigationInfo.getParentId());
				data.put("sub_module", entityName);
				
				if(entityId != null) {
					data.put("sub_module_id", entityId);
				}
			}
			else {
				data.put("module", entityName);
				
				if(entityId != null) {
					data.put("module_id", entityId);
				}
			}
			
			data.put("action", convenienceOperationName);
			
			UserAuditUtil.getInstance().addUserAuditLogs(data, null);
		}
		// Enable and disable replace the request's input with a bean holding only is_enabled and
		// run a normal edit.
		if(convenienceOperationName.equals("enable")){
			EntityBeanObject Obj = EntityBeanObject.getNewBeanObject(entity);
			Obj.put("is_enabled", true);
			apiRequest.inputData.setEntityBeanObject(Obj);
			edit(apiRequest);
			return new APIResult(apiRequest.er);
		}
		else if(convenienceOperationName.equals("disable")){
			EntityBeanObject Obj = EntityBeanObject.getNewBeanObject(entity);
			Obj.put("is_enabled", false);
			apiRequest.inputData.setEntityBeanObject(Obj);
			edit(apiRequest);
			return new APIResult(apiRequest.er);
		}
		else if(convenienceOperationName.equals("reorder")){
			// Reorder works on slides under a tour; the tour id is the navigation parent's id.
			Long tourId = apiRequest.navigationInfo.getParentId();
			APIResult apiresult= SDPAPIUtil.invokeGetAPI("tour_detail", tourId, null, null, false, false, false, null).result;
			JSONObject tour = apiresult.getResultJSON(EntityOperation.GET).getJSONObject("tour_detail");
			// The input_data parameter is parsed as a JSON array, its first element is parsed
			// again as an object, and its slide_details array is taken.
			JSONArray inputData = new JSONObject(new JSONArray(apiRequest.inputData.getParams().get("input_data")).getString(0)).getJSONArray("slide_details");
			// If the tour has no draft, the tour is marked has_draft and its published slides are
			// copied into drafts. The input is then pointed at the draft slides.
			if(!tour.getBoolean("has_draft")){
				JSONObject input_data = new JSONObject();
				input_data.put("has_draft",true);
				HashMap operations = new HashMap();
				operations.put("convenienceOperationName", "tour_creating_draft_edit");
				 SDPAPIUtil.invokeUpdateAPI("tour_detail", tourId,apiRequest.reqPath, input_data, null, false,false, false, false, null, false,true);
				ProductTourUtil.getInstance().copyPublishedSlidesDraft(tourId, null, null, "");
				JSONObject listInfo = new JSONObject();
				JSONObject searchCriteria = new JSONObject();
				searchCriteria.put("field", "is_draft");
				searchCriteria.put("condition","is");
				searchCriteria.put("values",true);
				listInfo.put("sort_field","order");
				listInfo.put("sort_order","A");
				JSONArray child_cri = new JSONArray();
				JSONObject tourObj = new JSONObject();
				tourObj.put("id",tourId);
				child_cri.put(new JSONObject().put("field", "tour").put("condition","=").put("value", tourObj).put("logical_operator","AND"));
				searchCriteria.put("children",child_cri);
				listInfo.put("search_criteria",searchCriteria);
				listInfo.put("start_count",0);
				listInfo.put("row_count",50);
				// Lists the tour's draft slides in ascending order, up to 50.
				APIResult apiResult= SDPAPIUtil.invokeListAPICall("slide_detail",listInfo, "/tour_details/"+tourId+"/slide_details/", null, false,false).result;
				JSONArray resultJSON = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
				int resultlen = resultJSON.length();
				// Ids are assigned by position over the shorter of the two lists. For example,
				// with 3 drafts and 5 input entries, only the first 3 entries receive draft ids.
				if(resultlen>inputData.length()){
					resultlen = inputData.length();
				}
				for(int it=0;it<resultlen;it++){
					inputData.getJSONObject(it).put("id",resultJSON.getJSONObject(it).getLong("id"));
				}
			}
			// The bulk update applies the input, retargeted or not, and its result is returned
			// directly without the parent's handling.
			APIResult apiResult=SDPAPIUtil.invokeBulkUpdateAPI("slide_detail","/tour_details/"+tourId+"/slide_details/", inputData, null, false, false, false, false, null, false,false).result;
			return apiResult;
		}

		return super.handleOperation(apiRequest);
	}
	
	@Override
	protected boolean canCopyMediaTypeValue(Row mediaDetailRow, Field referringField, Long referringEntityId) {
		// Media copying is allowed for every slide media row.
		return true;
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(isAuthorized) {
			final Long userId = apiRequest.userId;
			 String userType = sdUtil.getUserType(userId);

			 EntityOperation operation = info.originalEntityOperation;

			// The extra checks apply only to GET on media by users without SDAdmin; every other
			// request keeps the parent's result.
			if (operation == EntityOperation.GET && "media".equals(apiRequest.entity.getName())) {
				if(!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))){
					if ("Requester".equals(userType)) {
						// A requester passes only when the grandparent tour id matches the tour
						// from getRequesterTourDetails. The parent slide id must also appear in
						// that tour's slide_details with is_draft false.
						Long tourIdFromReq = apiRequest.navigationInfo.getGrandParentInfo().getParentId();

						JSONObject tourJson = ProductTourUtil.getInstance().getRequesterTourDetails(userId);
						if(!tourJson.isEmpty() && ! tourJson.isNull("id")){
							if (tourIdFromReq.equals(tourJson.getLong("id"))) {
								final JSONArray slideDetails = tourJson.getJSONArray("slide_details");
								if (slideDetails.length() > 0) {
									final Long slidIdFrmReq = apiRequest.navigationInfo.getParentId();
									boolean isSlideExist= false, isDrafted = false;
									final int slideCount = slideDetails.length();

									for (int i = 0; i < slideCount; i++) {
										final JSONObject slideJson = slideDetails.getJSONObject(i);
										if (slidIdFrmReq.equals(slideJson.getLong("id"))) {
											isSlideExist = true;
											isDrafted = slideJson.getBoolean("is_draft");
											break;
										}
									}
									// Only a found, non-draft slide returns true; every other path
									// for a requester ends false.
									if(isSlideExist && !isDrafted){
										return isAuthorized;
									}
									isAuthorized = false;
								} else {
									isAuthorized = false;
								}
							} else {
								isAuthorized = false;
							}
						}else{
							isAuthorized = false;
						}
					}else{
						// Non-requesters without SDAdmin are allowed unless checkIfTourIsSSP
						// reports true for the grandparent tour id.
						if(!(ProductTourUtil.getInstance().checkIfTourIsSSP(apiRequest.navigationInfo.getGrandParentInfo().getParentId()))){
							return true;
						}else {
							isAuthorized = false;
						}
					}
				}
			}
		}
		return isAuthorized;
	}
}

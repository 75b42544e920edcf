/*
 * Gets asset record counts from the v3 API without listing the records. Each method builds a
 * list_info object that asks for only the id field. It then runs a GET convenience operation with
 * "_total_count" and reads the count from the result's _total_count object, under the entity's
 * plural name. When the request, result or count object is missing, the initial 0 is returned. Any
 * exception is caught and logged, and the method returns whatever count it has at that point
 * instead of throwing.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComputerMetricAPIUtil {
	
	protected static final Logger LOGGER = Logger.getLogger(ComputerMetricAPIUtil.class.getName());
	private static ComputerMetricAPIUtil util = null;
	
	/**
	 * Lazily creates one shared instance on first use.
	 */
	public static ComputerMetricAPIUtil getInstance() {
		if(util == null) {
			util = new ComputerMetricAPIUtil();
		}
		return util;
	}
	
	/**
	 * Counts asset_computer records, restricted by assetFilterBy when one is given.
	 */
	public Integer getTotalCount(JSONObject assetFilterBy) throws Exception {
		Integer totalCount = 0;
		try {
			JSONObject listInfoObject = new JSONObject();
			listInfoObject.put("get_total_count", Boolean.TRUE);
			// The filter is added only when CommonUtil.isValidJSONObject accepts it; otherwise
			// every computer the request can see is counted.
			if(CommonUtil.isValidJSONObject(assetFilterBy)) {
				listInfoObject.put("asset_filter_by", assetFilterBy);
			}
			JSONObject inputData = new JSONObject();
			// Only id is requested, since the count is the only thing read from the response.
			listInfoObject.put("fields_required", new JSONArray().put("id"));
			inputData.put("list_info", listInfoObject);
			// "_total_count" passed here is the same key read back from the result JSON below; the
			// Boolean flags are the same in all three methods.
			APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("asset_computer", null, null, EntityOperation.GET, inputData, ServiceDeskUtil.getInstance().getUserId(), "_total_count", null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, null, Boolean.FALSE);
			if(CommonUtil.isValid(apiRequest) && CommonUtil.isValid(apiRequest.result)) {
				JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
				if(CommonUtil.isValidJSONObject(resultJSON)) {
					JSONObject totalCountObj = resultJSON.optJSONObject("_total_count");
					if(CommonUtil.isValidJSONObject(totalCountObj)) {
						// The count is stored under the entity's plural name, so the key follows
						// whichever entity the request resolved to.
						totalCount = totalCountObj.optIntegerObject(apiRequest.entity.getPluralName());
					}
				}
			}
		}
		catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting total count.",exception);
		}
		return totalCount;
	}
	
	/**
	 * Same steps as the overload above, but for the entity name the caller passes, which
	 * invokeConvenienceOperation must recognise.
	 */
	public Integer getTotalCount(String entity, JSONObject assetFilterBy) throws Exception {
		Integer totalCount = 0;
		try {
			JSONObject listInfoObject = new JSONObject();
			listInfoObject.put("get_total_count", Boolean.TRUE);
			if(CommonUtil.isValidJSONObject(assetFilterBy)) {
				listInfoObject.put("asset_filter_by", assetFilterBy);
			}
			JSONObject inputData = new JSONObject();
			listInfoObject.put("fields_required", new JSONArray().put("id"));
			inputData.put("list_info", listInfoObject);
			APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(entity, null, null, EntityOperation.GET, inputData, ServiceDeskUtil.getInstance().getUserId(), "_total_count", null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, null, Boolean.FALSE);
			if(CommonUtil.isValid(apiRequest) && CommonUtil.isValid(apiRequest.result)) {
				JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
				if(CommonUtil.isValidJSONObject(resultJSON)) {
					JSONObject totalCountObj = resultJSON.optJSONObject("_total_count");
					if(CommonUtil.isValidJSONObject(totalCountObj)) {
						totalCount = totalCountObj.optIntegerObject(apiRequest.entity.getPluralName());
					}
				}
			}
		}
		catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting total count.",exception);
		}
		return totalCount;
	}
	
	/**
	 * Counts computers whose last_scan_success_time is not null; unlike the other two methods,
	 * this list_info does not set get_total_count.
	 */
	public Integer getComputerInventoriedTotalCount() throws Exception {
		Integer totalCount = 0;
		try {
			JSONObject listInfoObject = new JSONObject();
			// A single search criterion, field "is not" JSON null, joined with AND.
			JSONObject searchCriteria = new JSONObject().put("field", "last_scan_success_time").put("condition", "is not").put("value", JSONObject.NULL).put("logical_operator", "AND");
			listInfoObject.put("search_criteria", searchCriteria);
			JSONObject inputData = new JSONObject();
			listInfoObject.put("fields_required", new JSONArray().put("id"));
			inputData.put("list_info", listInfoObject);
			APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("asset_computer", null, null, EntityOperation.GET, inputData, ServiceDeskUtil.getInstance().getUserId(), "_total_count", null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, null, Boolean.FALSE);
			if(CommonUtil.isValid(apiRequest) && CommonUtil.isValid(apiRequest.result)) {
				JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
				if(CommonUtil.isValidJSONObject(resultJSON)) {
					JSONObject totalCountObj = resultJSON.optJSONObject("_total_count");
					if(CommonUtil.isValidJSONObject(totalCountObj)) {
						totalCount = totalCountObj.optIntegerObject(apiRequest.entity.getPluralName());
					}
				}
			}
		}
		catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting total count.",exception);
		}
		return totalCount;
	}
}

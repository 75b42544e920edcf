/*
 * Accepts relationship add requests by POST and delete requests by DELETE from an Applications
 * Manager or OpManager integration, and answers with a JSON status document. doOperation checks
 * the build and the portal and requires the Referer and Prob-Name headers. It then primes the
 * request's sync state in IntegrationDataSyncUtil and hands the parsed input_data to
 * handleRelationshipCRUDOperation. Any exception becomes a single UNKNOWN_ERROR entry. The finally
 * block resets the sync state and writes the document built by constructResponse and getResponse.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationRelationshipServlet extends HttpServlet {
	
	/**
	 * Uses the same logger name as IntegrationRuleServlet, so both servlets log to one logger.
	 */
	private static Logger logger = Logger.getLogger("IntegrationDataSync");
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The operation string is passed unchanged to handleRelationshipCRUDOperation.
		this.doOperation(request, response, "add");
	}
	
	@Override
	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.doOperation(request, response, "delete");
	}
	
	private void doOperation(HttpServletRequest request, HttpServletResponse response, String operation)
			throws ServletException, IOException {
		// On success the utility's result replaces this list outright; on failure one error map is
		// appended to it.
		List<HashMap<String, Long>> responseList = new ArrayList<>();
		// Starts empty so that the debug check in finally reads false when an exception occurs
		// before getServiceConf runs.
		HashMap<String, Object> serviceConf = new HashMap<String, Object>();
		try {
			String dataFrom = request.getParameter("datafrom");
			String inputData = request.getParameter("input_data");
			// These checks throw SDPAPIException, but the single catch below reports only
			// UNKNOWN_ERROR, so their codes and messages do not reach the response.
			if (!ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				throw new SDPAPIException("apicodes.7001", 7001);	
			}
			if(!MDHSettings.getInstance().isITHelpdesk()) {
				throw new SDPAPIException("This operation is not applicable for portals other than IT helpdesk.", 4002);
			}
			
			String serviceURL = request.getHeader("Referer");
			String probName = request.getHeader("Prob-Name");
			logger.log(Level.INFO, "Data from : "+dataFrom);
			// Referer is checked first, so a request missing both headers reports Referer.
			if (serviceURL == null) {
				throw new SDPAPIException("integration.no.url.header", dataFrom, 4001, "Referer");
			} else if (probName == null) {
				throw new SDPAPIException("integration.no.probName.header", dataFrom, 4001, "Prob-Name");
			} else {
				// initCurrentSyncObject runs before the setters and is paired with
				// resetCurrentSyncObject in finally.
				IntegrationDataSyncUtil.getInstance().initCurrentSyncObject();
				IntegrationDataSyncUtil.getInstance().setProbName(probName);
				IntegrationDataSyncUtil.getInstance().setServiceURL(serviceURL);
				
				// Any datafrom other than AppManager, compared case-insensitively, selects
				// OpManager. For example, "appmanager" gives Applications Manager, while
				// "OpManager" or a missing parameter gives OpManager.
				Long serviceID = IntegrationUtil.getInstance()
						.getServiceID("AppManager".equalsIgnoreCase(dataFrom) ? "Applications Manager" : "OpManager");
				serviceConf = IntegrationDataSyncUtil.getInstance().getServiceConf(serviceID);
				// A missing key defaults to false. A present value is cast, so it must be a
				// Boolean.
				if ((Boolean) serviceConf.getOrDefault("enable_debug_prints", false)) {
					logger.log(Level.INFO,"Input Data : "+inputData);
					logger.log(Level.INFO,"Service URL : "+serviceURL);
					logger.log(Level.INFO,"Prob Name : "+probName);
				}
				
				// Malformed input_data makes the JSONObject constructor throw, which lands in the
				// catch as UNKNOWN_ERROR.
				responseList = IntegrationDataSyncUtil.getInstance().handleRelationshipCRUDOperation(new JSONObject(inputData), serviceID, operation);
			}
		} catch (Exception e) {
			IntegrationDataSyncUtil.getInstance().printStackTrace(e);
			HashMap<String, Long> responseMap = new HashMap<String, Long>();
			responseMap.put("status_code", IntegrationSyncRuleConstants.UNKNOWN_ERROR);
			responseList.add(responseMap);
		} finally {
			IntegrationDataSyncUtil.getInstance().resetCurrentSyncObject();
			// The response is written in finally, so a document is produced on both the success
			// and the error paths.
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-disposition", "attachment; filename=integrationrelationship.json");
			
			JSONObject apiResponse = constructResponse(responseList);
			out.print(apiResponse);
			out.close();
				
			if ((Boolean) serviceConf.getOrDefault("enable_debug_prints", false)) {
				logger.log(Level.INFO, "Response : "+apiResponse);
			}
		}
	}
	
	private JSONObject constructResponse(List<HashMap<String, Long>> responseList) {
		JSONObject toReturnRes = new JSONObject();

		// One entry produces a single object under response_status. Any other count, including
		// zero, produces an array; for example, three results give a three-element array.
		if (responseList.size() == 1) {
			toReturnRes.put("response_status", getResponse(responseList.get(0)));
		} else {
			JSONArray statusArray = new JSONArray();
			for (HashMap<String, Long> responseMap : responseList) {
				statusArray.put(getResponse(responseMap));
			}
			toReturnRes.put("response_status", statusArray);
		}
		return toReturnRes;
	}

	private JSONObject getResponse(HashMap<String, Long> responseMap) {
		Long statusCode = responseMap.get("status_code");
		JSONObject jObj = new JSONObject();
		// Unboxes statusCode. On success the source and destination instance and device ids are
		// echoed back.
		if (statusCode == 2000L) {
			jObj.put("status_code", statusCode);
			jObj.put("status", "success");
			jObj.put("destination_instance_id", responseMap.get("destination_instance_id"));
			jObj.put("source_instance_id", responseMap.get("source_instance_id"));
			jObj.put("source_device_id", responseMap.get("source_device_id"));
			jObj.put("destination_device_id", responseMap.get("destination_device_id"));
			if(responseMap.containsKey("id")) {
				jObj.put("id",responseMap.get("id"));
			}
		} else if(statusCode.equals(IntegrationSyncRuleConstants.RELATIONSHIP_AVAILABLE)) {
			jObj.put("status_code", IntegrationSyncRuleConstants.SUCCESS);
			jObj.put("status", "success");
			JSONObject statusObj = new JSONObject();
			statusObj.put("message", IntegrationDataSyncUtil.getErrorCodeMap().get(statusCode));
			jObj.put("message", new JSONArray().put(statusObj));
			if(responseMap.containsKey("id")) {
				jObj.put("id",responseMap.get("id"));
			}
		}else if(statusCode.equals(IntegrationSyncRuleConstants.RELATIONSHIP_BULK_DELETE_SUCCESS)) {
			jObj.put("status_code", IntegrationSyncRuleConstants.SUCCESS);
			jObj.put("status", "success");
			JSONObject statusObj = new JSONObject();
			statusObj.put("message", IntegrationDataSyncUtil.getErrorCodeMap().get(statusCode));
			jObj.put("message", new JSONArray().put(statusObj));
		}
		else {
			// For every other code the top level carries 4000 and "failed". The real code and its
			// mapped message are nested in the message array, and sdp_device_id is exposed as
			// ciid.
			JSONObject statusObj = new JSONObject();
			statusObj.put("status_code", statusCode);
			statusObj.put("type", "failed");
			statusObj.put("message", IntegrationDataSyncUtil.getErrorCodeMap().get(statusCode));
			jObj.put("status_code", 4000L);
			jObj.put("status", "failed");
			jObj.put("message", new JSONArray().put(statusObj));
			if(responseMap.containsKey("sdp_device_id")) {
				jObj.put("ciid", responseMap.get("sdp_device_id"));
			}
			if(responseMap.containsKey("id")) {
				jObj.put("id", responseMap.get("id"));
			}
		}
		return jObj;
	}
}

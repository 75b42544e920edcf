/*
 * Receives module sync requests by GET or POST from Applications Manager or OpManager and returns
 * JSON statuses plus device data. After the build, portal and header checks, it primes
 * IntegrationDataSyncUtil's sync state and resolves the service. When no configuration exists yet,
 * it checks that the target module is enabled and creates the configuration through an
 * AeSdpBridgeInterface loaded by reflection. It then re-reads the configuration, checks its
 * sync_to module again and passes input_data to handleModuleCRUDListener. Errors become
 * UNKNOWN_ERROR entries. The finally block resets the sync state and writes the response, whose id
 * field depends on sync_to.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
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

public class IntegrationRuleServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger("IntegrationDataSync");
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET and POST are handled identically.
		this.doOperation(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.doOperation(request, response);
	}
	private void doOperation(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		List<HashMap<String, Object>> responseList = new ArrayList<>();
		// Stays null until loaded. constructResponse and the debug check in finally both accept
		// null.
		HashMap<String, Object> serviceConf = null;
		// Declared outside the try so the generic catch can pass inputData and serviceID to
		// addUnknowFailureInfo; after an early failure they may still be null there.
		JSONObject inputData = null; 
		Long serviceID = null;
		try {
			if (! ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				throw new SDPAPIException("apicodes.7001", 7001);
			}
			if(!MDHSettings.getInstance().isITHelpdesk()) {
				throw new SDPAPIException("This operation is not applicable for portals other than IT helpdesk.", 4002);
			}
			
				String dataFrom = request.getParameter("datafrom");
				String inputDataStr = request.getParameter("input_data");
				String serviceURL = request.getHeader("Referer");
				String probName = request.getHeader("Prob-Name");
				// This header is optional and is stored only when present.
				String opmEdition = request.getHeader("opm_edition");
				logger.log(Level.INFO, "Data from : "+dataFrom);
				if (serviceURL == null) {
					throw new SDPAPIException("integration.no.url.header", dataFrom, 4001,"Referer");
				}else if (probName == null) {
					throw new SDPAPIException("integration.no.probName.header", dataFrom, 4001, "Prob-Name");
				}
				
				IntegrationDataSyncUtil.getInstance().initCurrentSyncObject();
				IntegrationDataSyncUtil.getInstance().setProbName(probName);
				IntegrationDataSyncUtil.getInstance().setServiceURL(serviceURL);
				if(opmEdition != null) {
					IntegrationDataSyncUtil.getInstance().setOPMEdition(opmEdition);
				}
				// Parsing happens before the service lookup and any configuration creation, so
				// malformed input fails first.
				inputData = new JSONObject(inputDataStr);
				serviceID = IntegrationUtil.getInstance().getServiceID("AppManager".equalsIgnoreCase(dataFrom)?"Applications Manager":"OpManager");
				// The implementation class is loaded by name at runtime. A missing class or a
				// failed instantiation goes to the generic catch.
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				
				// This comparison is case-sensitive, unlike the service choice above. For example,
				// "opmanager" selects the OpManager service but does not call
				// checkAndUpdateOPMUrl.
				if("OpManager".equals(dataFrom)) {
					sdpBridge.checkAndUpdateOPMUrl(request);
				}
				
				serviceConf = IntegrationDataSyncUtil.getInstance().getServiceConf(serviceID);
				// With no configuration yet, the sync_to of the first configuration decides which
				// module must be enabled. If there is no first configuration, CMDB must be
				// enabled.
				if(serviceConf == null) {
					HashMap firstServiceConf = IntegrationDataSyncUtil.getInstance().getFirstServiceConf(serviceID);
					if(firstServiceConf != null) {
						String syncTo = (String)firstServiceConf.get("sync_to");
						if("asset".equals(syncTo) && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
							throw new SDPAPIException("apicodes.7001", 7001);
						}
						else if("cmdb".equals(syncTo) && !ServiceDeskUtil.getInstance().isCMDBEnabled(request)) {
							throw new SDPAPIException("apicodes.7001", 7001);
						}
					}
					else if(!ServiceDeskUtil.getInstance().isCMDBEnabled(request)) {
						throw new SDPAPIException("apicodes.7001", 7001);
					}
					// The configuration is re-read inside a lock on this servlet, so of two
					// concurrent first requests only one calls addAPMIntegrationConf.
					if("AppManager".equalsIgnoreCase(dataFrom)) {
						synchronized(this) {
							serviceConf = IntegrationDataSyncUtil.getInstance().getServiceConf(serviceID);
							if(serviceConf == null) {
								sdpBridge.addAPMIntegrationConf(request);	
							}
						}
					}
					else if("OpManager".equalsIgnoreCase(dataFrom)) {
						synchronized(this) {
							serviceConf = IntegrationDataSyncUtil.getInstance().getServiceConf(serviceID);
							if(serviceConf == null) {
								sdpBridge.addOPMIntegrationConf(request);
							}
						}
					}
				}
				// Re-read so that a configuration created just above is used. If it is still null,
				// the next line throws and the generic catch reports UNKNOWN_ERROR.
				serviceConf = IntegrationDataSyncUtil.getInstance().getServiceConf(serviceID);
				if ((Boolean) serviceConf.getOrDefault("enable_debug_prints",false)) {
					logger.log(Level.INFO,"Input Data : "+inputDataStr);
					logger.log(Level.INFO,"Service URL : "+serviceURL);
					logger.log(Level.INFO,"Prob Name : "+probName);
				}
				
				// sync_to is checked again against the loaded configuration. For example, "asset"
				// with the Assets module disabled throws 7001.
				String syncTo = (String)serviceConf.get("sync_to");
				if("asset".equals(syncTo) && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
					throw new SDPAPIException("apicodes.7001", 7001);
				}
				else if("cmdb".equals(syncTo) && !ServiceDeskUtil.getInstance().isCMDBEnabled(request)) {
					throw new SDPAPIException("apicodes.7001", 7001);
				}
				
				
				responseList = IntegrationDataSyncUtil.getInstance().handleModuleCRUDListener(inputData, serviceID);

		} catch (SDPAPIException e) {
			IntegrationDataSyncUtil.getInstance().printStackTrace(e);
			HashMap<String, Object> responseMap = new HashMap<String, Object>();
			responseMap.put("status_code", IntegrationSyncRuleConstants.UNKNOWN_ERROR);
			responseMap.put("message", e.getMessage());
			responseList.add(responseMap);
			return;
		} catch (Exception e) {
			IntegrationDataSyncUtil.getInstance().printStackTrace(e);
			HashMap<String, Object> responseMap = new HashMap<String, Object>();
			responseMap.put("status_code", IntegrationSyncRuleConstants.UNKNOWN_ERROR);
			responseList.add(responseMap);
			IntegrationDataSyncUtil.getInstance().addUnknowFailureInfo(inputData,serviceID);
			return;
		}
		finally {
			IntegrationDataSyncUtil.getInstance().resetCurrentSyncObject();
			response.setContentType("application/json");
			response.setHeader("Content-disposition", "attachment; filename=integrationrule.json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			JSONObject apiResponse = constructResponse(responseList,serviceConf);
			out.print(apiResponse);
			out.close();
			
			// Unlike the relationship servlet, this check tolerates a configuration that was never
			// loaded.
			if (serviceConf != null && (Boolean) serviceConf.getOrDefault("enable_debug_prints", false)) {
				logger.log(Level.INFO, "Response : "+apiResponse);
			}
		}
	}

	private JSONObject constructResponse(List<HashMap<String, Object>> responseList,HashMap<String, Object> serviceConf) {
		JSONObject toReturnRes = new JSONObject();
		
		// With one entry, device_info appears only when its response is non-null. Otherwise
		// device_info is always an array holding only the non-null responses, so its positions
		// need not line up with response_status.
		if (responseList.size() == 1) {
			toReturnRes.put("response_status", getResponse(responseList.get(0),serviceConf));
			if(responseList.get(0).get("response")!=null) {
				toReturnRes.put("device_info",responseList.get(0).get("response"));
			}
		} else {
			JSONArray statusArray = new JSONArray();
			JSONArray dataArray = new JSONArray();
			for (HashMap<String, Object> responseMap : responseList) {
				statusArray.put(getResponse(responseMap,serviceConf));
				if(responseMap.get("response")!=null) {
					dataArray.put(responseMap.get("response"));
				}
			}
			toReturnRes.put("response_status", statusArray);
			toReturnRes.put("device_info", dataArray);
		}
		return toReturnRes;
	}
	
	private JSONObject getResponse(HashMap<String, Object> responseMap,HashMap<String, Object> serviceConf) {
		Long statusCode = (Long) responseMap.get("status_code");
		// Defaults to ciid and switches to asset_id only when the configuration syncs to assets.
		String idField = "ciid";
		if(serviceConf != null && serviceConf.containsKey("sync_to") && "asset".equals(serviceConf.get("sync_to"))) {
			idField = "asset_id";
		}
		JSONObject jObj = new JSONObject();
		// On success a message, when present, is passed through as is.
		if (statusCode == 2000L) {
			jObj.put("status_code", statusCode);
			jObj.put("status", "success");
			jObj.put(idField, responseMap.get("sdp_device_id"));
			if(responseMap.containsKey("id")) {
				jObj.put("id",responseMap.get("id"));
			}
			if(responseMap.containsKey("message")) {
				jObj.put("message", responseMap.get("message"));
			}
		}else {
			// An explicit message takes precedence over the error-code map. The top level always
			// reports 4000 and nests the real code.
			JSONObject statusObj = new JSONObject();
			statusObj.put("status_code", statusCode);
			statusObj.put("type", "failed");
			statusObj.put("message", responseMap.get("message") != null ? responseMap.get("message") : IntegrationDataSyncUtil.getErrorCodeMap().get(statusCode));
			jObj.put("status_code", 4000L);
			jObj.put("status", "failed");
			jObj.put("message", new JSONArray().put(statusObj));
			
			if (responseMap.containsKey("sdp_device_id")) {
				jObj.put(idField, responseMap.get("sdp_device_id"));
			}
			if (responseMap.containsKey("id")) {
				jObj.put("id", responseMap.get("id"));
			}
		}
		
		return jObj;
	}
}

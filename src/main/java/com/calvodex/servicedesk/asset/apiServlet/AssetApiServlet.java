/*
 * Serves asset-module JSON for GET requests, choosing the reply by the "module" request parameter.
 * Each request first passes a license check for the "asset" entity. If that check fails, a 7001
 * failure message is written and nothing else runs. Module branches build their JSON from the
 * shared utility singletons, write it to one PrintWriter and close it. Any exception, from those
 * branches or from bad numeric parameters, ends in the catch block, which logs it and writes a
 * 4004 failure response through the same writer.
 */
package com.calvodex.servicedesk.asset.apiServlet;

import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetLeftNavApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetTableUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AssetApiServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(AssetApiServlet.class.getName());

	/**
	 * Writes only the entry under responseKey when the GET result JSON has one, and otherwise the
	 * whole result JSON. The HTTP status is taken from the result, and the writer is closed, so
	 * the caller must not print after this call.
	 */
	private void writeAPIResult(HttpServletResponse response, PrintWriter pout, APIResult result, String responseKey) {
		JSONObject responseObject = result.getResultJSON(EntityOperation.GET);
		JSONObject responseData = responseObject.optJSONObject(responseKey);
		response.setStatus(result.getFinalHttpStatusCode(EntityOperation.GET));
		pout.print(responseData != null ? responseData : responseObject);
		pout.close();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter pout = null;
		String module = request.getParameter("module");
		try {
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			// The JSON is sent as a downloadable attachment named assetApiResponse.json.
			response.setHeader("Content-disposition", "attachment; filename=assetApiResponse.json");
			pout = response.getWriter();
			Boolean isAssetModuleEnabled = SDPAPIUtil.validateLicenseForEntity("asset");
			if (!CommonUtil.isValidBoolean(isAssetModuleEnabled)) {
				EntityMessages em = new EntityMessages();
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(module, false);
				em.addFailure(new SDPAPIException(7001));
				er.addMessages(em);
				APIResult result = new APIResult(er);
				// Unlike the other replies, this failure path prints without setting a status code
				// from the result.
				pout.print(result.getResultJSON(EntityOperation.GET));
				pout.close();
				return;
			}
			// The left-nav branches are plain ifs, but a module value matching them cannot match
			// the later if/else chain, so only one branch writes.
			if("asset_left_nav".equals(module)){
				APIResult result = AssetLeftNavApiUtil.newInstance().getAssetLeftNav();
				writeAPIResult(response, pout, result, "asset_left_nav");
			}
			
			if("asset_left_nav_search".equals(module)){
				APIResult result = AssetLeftNavApiUtil.newInstance().getAssetLeftNavSearch();
				writeAPIResult(response, pout, result, "asset_left_nav_search");
			}
			
			if("get_configurations".equals(module)){
				JSONObject result = new JSONObject();
				JSONObject configurations = new JSONObject();
				AssetTableUtil assetTableUtil = AssetTableUtil.getInstance();
				// reorderSubform's result is exposed to the client under the key
				// "reorder_subforms".
				Boolean render_subforms = assetTableUtil.reorderSubform();
				configurations.put("reorder_subforms",render_subforms);
				ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
				Long userID = AssetAPIRequestUtil.getUserID();
				if(serviceDeskUtil.isRestrictedAccess("Assets",userID)){
					configurations.put("is_site_restricted_user", true);
				}
				// The AD import details, import URL and OS flag are added only for users holding
				// the SDAdmin or SDSiteAdmin role.
				if (serviceDeskUtil.isUserContainsRole("SDAdmin") || serviceDeskUtil.isUserContainsRole("SDSiteAdmin")){
					if (!ServiceDeskUtil.isIT360){
						HashMap hm = ADUtil.getInstance().getADConfigDetails();
                        // The last AD import time is stored as a string and parsed here. A missing
                        // or non-numeric value throws and turns the whole reply into the 4004
                        // failure.
                        Long lastADImportTime = Long.valueOf((String)hm.get("LAST_IMPORTED_AT"));
                        JSONObject lastADImport;
                        // Zero means no import has happened. Putting null with org.json leaves
                        // "is_ad_users_imported" absent rather than set.
                        if(lastADImportTime == 0L) {
                            lastADImport = null;
                        }else {
                            lastADImport = SDPAPIUtil.getClientDateTimeObj(lastADImportTime);
                        }
						configurations.put("is_ad_users_imported",lastADImport);
	                }
					// The import URL is given to users without restricted access, or to
					// SDAccountAdmin holders on an MSP license.
					if(!serviceDeskUtil.isRestrictedAccess() || (ServiceDeskUtil.isMSPLicense() && serviceDeskUtil.isUserContainsRole("SDAccountAdmin")))
                    {
						String adUserImportUrl = "/ImportADUsers.do?operation=view";
						configurations.put("ad_user_import_url",adUserImportUrl);
					}
					boolean isWindows = true; 
					// The flag is true only when the JVM's os.name contains "Windows".
					if (System.getProperty("os.name").indexOf("Windows")== -1) 
					{ 
						isWindows = false; 
					}
					configurations.put("is_windows_os",isWindows);
				}
				result.put("configurations",configurations);
				pout.print(result);
			}
			else if("getResourceStateDetails".equals(module)){
				// A missing or non-numeric resourceStateId throws NumberFormatException, which is
				// answered with the 4004 failure.
				Long resourceStateId = new Long(request.getParameter("resourceStateId"));
				JSONObject stateJSON = ResourceStateInfoUtil.getInstance().getResourceStateDetails(resourceStateId);
				
				pout.print(stateJSON);
            	pout.close();
			}
			else if("getAssetLicenseDetails".equals(module)){
				String licenseKey = request.getParameter("license_key");
				String portalID = request.getParameter("helpdeskID");
				Long helpdeskID = null;
				// helpdeskID stays null when the parameter is absent, and getLicenseDetails
				// receives that null.
				if(portalID != null) {
					helpdeskID = Long.parseLong(request.getParameter("helpdeskID"));
				}
				JSONObject returnJSON = ServiceDeskUtil.getInstance().getLicenseDetails(licenseKey, helpdeskID);
				pout.print(returnJSON);
				pout.close();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while processing Asset API Servlet.", e);
			try {
				EntityMessages em = new EntityMessages();
				// When no module was given, the failure is reported under the entity name
				// "asset_api".
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(module != null ? module : "asset_api", false);
				em.addFailure(new SDPAPIException(4004));
				er.addMessages(em);
				APIResult result = new APIResult(er);
				response.setStatus(result.getFinalHttpStatusCode(EntityOperation.GET));
				pout.print(result.getResultJSON(EntityOperation.GET));
				pout.close();
			} catch (Exception responseException) {
				logger.log(Level.SEVERE, "Unable to write Asset API error response.", responseException);
			}
		}
	}
}

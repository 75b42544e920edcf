/*
 * Serves the asset-loan pages by reading the "mode" request parameter, checking the user's roles,
 * and then either filling request attributes before forwarding or writing a JSON reply directly.
 * The editLoanDate mode builds a loan JSON whose start and end times carry display values for the
 * current user. The getDateTime mode writes a computed timestamp and returns null, so no forward
 * follows. The viewLoan mode adds a site-access check. Every path that neither fails authorisation
 * nor returns early forwards to the mapping named after the mode.
 */
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

   public final class AssetLoanAction{ 
	public ActionForward execute(ActionMapping mapping,ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception {
		// This Action forward mapping for Asset Loan page 
		String mode = request.getParameter("mode");
		// A user without ViewInventoryWS is refused in any mode. A user who has it but lacks
		// ModifyInventoryWS is refused only for newLoan, editLoanDate and returnLoan.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")||(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS") && ("newLoan".equals(mode) || "editLoanDate".equals(mode) || "returnLoan".equals(mode)))){
			return mapping.findForward("AuthError");
		    }
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		if("editLoanDate".equals(mode)){
			// The loanId parameter must be numeric. Otherwise the Long constructor throws, and the
			// exception leaves execute.
			Long assetLoanId = new Long(request.getParameter("loanId"));
			String resourceIdStr = request.getParameter("resourceIds");
			JSONObject loanJSON = new JSONObject();
			loanJSON.put("id", assetLoanId);
			JSONArray resJSONArr = new JSONArray();
			JSONObject assetJSON=null;
			if(resourceIdStr != null && !"".equals(resourceIdStr)){
				JSONArray resourceIds = new JSONArray(resourceIdStr);
	            for(int i = 0; i <resourceIds.length(); i++){
                      // The loaned-resource JSON is fetched only when exactly one id was sent, so
                      // only a single-asset edit takes its times from that resource record.
                      if(resourceIds.length() == 1){
	                     JSONObject loanedAssetJSON = AssetLoanUtil.getInstance().getLoanResourcesJSON(resourceIds.optLong(i));
	                     assetJSON = loanedAssetJSON;
	                    }
	                  // optLong yields 0 for entries that are not numbers, so those entries are
	                  // dropped. For example, [5,"x"] becomes [5].
	                  if(resourceIds.optLong(i) != 0l){
	                     resJSONArr.put(resourceIds.optLong(i));
	                    }  
	               }
			}   
	        loanJSON.put("asset", resJSONArr);
	        Long userId=ServiceDeskUtil.getInstance().getUserId();
            
	         // Both branches store start_time and end_time objects with an added display_value in
	         // the same "dd MMM yyyy, HH:mm:ss" pattern, so the page reads one shape whichever
	         // branch ran.
	         if(assetJSON != null){
                 JSONObject startTime= assetJSON.optJSONObject("start_time");
                 JSONObject endTime= assetJSON.optJSONObject("end_time");
                 String start= CMDBUtil.getClientTime(userId, startTime.optLong("value"), "N/A", "dd MMM yyyy, HH:mm:ss");
                 String end= CMDBUtil.getClientTime(userId, endTime.optLong("value"), "N/A", "dd MMM yyyy, HH:mm:ss");

                 startTime.put("display_value", start);
                 endTime.put("display_value", end);
                 loanJSON.put("start_time",startTime);
                 loanJSON.put("end_time",endTime);
            }else{
                 // With no single resource to go on, the whole loan entity is read, and its
                 // extended_to value is used as the end time.
                 JSONObject assetLoanJSON = SDPAPIUtil.getJSONObjectForEntity("asset_loan", assetLoanId, EntityOperation.GET,null,null,true, null);

                 JSONObject startTime= assetLoanJSON.optJSONObject("start_time");
                 JSONObject endTime= assetLoanJSON.optJSONObject("extended_to");
                 String start= CMDBUtil.getClientTime(userId, startTime.optLong("value"), "N/A", "dd MMM yyyy, HH:mm:ss");
                 String end= CMDBUtil.getClientTime(userId, endTime.optLong("value"), "N/A", "dd MMM yyyy, HH:mm:ss");

                 startTime.put("display_value", start);
                 endTime.put("display_value", end);
                 loanJSON.put("start_time",startTime);
                 loanJSON.put("end_time",endTime);
            }    
	        request.setAttribute("editLoanJSON", loanJSON);
		}
		else if("getDateTime".equals(mode)){
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-disposition", "attachment; filename=getDateTime.json");
			
			String dateFormat = request.getParameter("date_format");  
			String display_value = request.getParameter("date_string");
			// Boolean.valueOf gives false for a missing parameter or any text other than "true" in
			// any letter case.
			Boolean isEndOfTheDay = Boolean.valueOf(request.getParameter("is_endtime"));
			Long datetime = 0L;
			// A date string that cannot be parsed with the given format ends the request with
			// status 400 instead of writing the default 0.
			try{
			datetime = AssetLoanUtil.getInstance().constructDateTime(display_value,dateFormat,isEndOfTheDay);
			}catch(Exception e){
				e.printStackTrace();
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}
			
			// The body is the bare number, with no surrounding JSON object.
			PrintWriter out = response.getWriter();
			out.print(datetime);
			out.close();
			return null;
		}
		else if("viewLoan".equals(mode)){
			Long loanId =new Long(request.getParameter("loanId"));
			// The loan's site is checked against the technician's accessible sites only under
			// restricted access; otherwise any loan id is forwarded to the view.
			if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
				AssetLoanBean bean = (AssetLoanBean)SDPAPIUtil.getEntityBeanObject("asset_loan", loanId);
				Long siteId = bean.getSiteID();
				if(!TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)){
					return mapping.findForward("AuthError");
				}
			}
		}
		return mapping.findForward(mode);
	}
}

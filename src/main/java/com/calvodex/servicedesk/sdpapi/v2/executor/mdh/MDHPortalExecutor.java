/*
 * Handles the portal API's "update" operation, which switches the user's current helpdesk portal;
 * any other operation name leaves the form untouched. It reads the portalid and current_tab
 * request parameters. For an ordinary helpdesk it updates the user's default helpdesk, and for a
 * custom helpdesk it skips the switch but still reports success. It then works out a redirect URL
 * from current_tab, sets a session PORTALID cookie for browser calls, and attaches the user type,
 * roles and rolecode. Every result goes through apiForm, as status messages, outputs and cookies,
 * and performOperation itself returns null.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.mdh;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDHPortalExecutor extends SDPAPIV2ModuleExecutor {

	public MDHPortalExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}

	@Override
	public Object performOperation() throws SDPAPIException, Exception {
		/**
		 * Handles the update operation (switching the current portal)
		 */
		if("update".equals(this.apiForm.getOperationName())) {
			JSONObject resJson = new JSONObject();
			HttpServletRequest req = this.apiForm.getHttpWrapper();
			// The raw string is kept because the custom-helpdesk lookup further down matches
			// HELPDESKID against this string, not against the parsed Long.
			String helpdeskId=req.getParameter("portalid");
			String currentTab = req.getParameter("current_tab");
			if(!MDHSettings.getInstance().isAssetBuild()) {
				Long portalId=null;
				try {
					// A null, blank or non-numeric portalid such as "abc" throws here, so the
					// caller gets the invalid-instance error and no output at all.
					portalId = Long.parseLong(helpdeskId);
				} catch (NumberFormatException e) {
					this.apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "mdh.invalid.instance.id.provided"));
					return null;
				}
				boolean isCustomInstance = MDHSettings.getInstance().isCustomHelpdesk(portalId);
				boolean isPortalSwitched = false;
				// Custom helpdesks are never stored as the user's default, so isPortalSwitched
				// stays false for them.
				if(!isCustomInstance) {
					isPortalSwitched = MDHSettings.getInstance().updateUserDefaultHelpdesk(req,AuthUtil.getUserCredential().getUserId(), portalId);
				}
				// An error is reported only when a regular portal failed to switch; a custom
				// instance always takes the success branch.
				if(!isPortalSwitched && !isCustomInstance) {
					this.apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "changeportal.error"));
				}else {
					resJson.put("user_type",ServiceDeskUtil.getInstance().getUserType());
					// A redirect is built only when current_tab is non-blank; trimming and
					// lowercasing let " Home " match "home".
					if(currentTab != null && !currentTab.trim().isEmpty()) {
						currentTab = currentTab.trim().toLowerCase();
						JSONObject redirectUrl = new JSONObject();
						/*
						 * For a custom instance, the redirect url and the open in new tab flag
						 * are taken from the CustomHelpDeskDetails table
						 */
						if(isCustomInstance) {
							DataObject dObject = MDHSettings.getInstance().getCustomHelpDeskDetailsDOCache();
							// When the table or the matching row is absent, redirectUrl stays
							// empty but is still added as output.
							if (dObject.containsTable("CustomHelpDeskDetails")) {
								Row rowObj = dObject.getRow("CustomHelpDeskDetails",new Criteria(Column.getColumn("CustomHelpDeskDetails", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
								if(rowObj != null) {
									redirectUrl.put("redirect_url", new JSONArray().put(rowObj.getString("URL")));
									redirectUrl.put("is_open_in_new_tab", new JSONArray().put(rowObj.getBoolean("OPEN_IN_NEW_TAB")));
								}
							}
						}else {
							// A landing-page URL, when one is returned, takes priority over
							// anything derived from current_tab.
							String url = MDHUtil.getInstance().getRedirectUrlForLandingPage(req);
							if(url != null) {
								redirectUrl.put("redirect_url", new JSONArray().put(url));
							}else {
								if("home".equals(currentTab) || "esm".equals(currentTab)) {
									redirectUrl.put("redirect_url", new JSONArray().put("/ui/home"));
								}else {
									JSONArray modules = ServiceDeskUtil.getInstance().getModulesJson(req,Boolean.FALSE);
									JSONObject json = null;
									// The "community" tab is looked up under the module id
									// "support".
									if("community".equals(currentTab)) {
										currentTab = "support";
									}
									// The first module whose id equals the tab supplies the URL;
									// later matches are ignored.
									for (int i = 0; i < modules.length(); i++) {
										json = modules.getJSONObject(i);
										if (currentTab.equals(json.getString("id"))) {
											redirectUrl.put("redirect_url", new JSONArray().put(json.getString("url")));
											break;
										}
									}
								}
								// An unmatched tab, for example one not present in the modules
								// list, falls back to /ui/home.
								if(!redirectUrl.has("redirect_url")) {
									redirectUrl.put("redirect_url", new JSONArray().put("/ui/home"));
								}
							}
						}
						this.apiForm.addOutput(redirectUrl);
					}
					// The cookie is set only for non-REST calls on non-custom portals, so pure API
					// clients and custom instances get no PORTALID cookie.
					if(!MDHSettings.getInstance().isPureRestAPICall(req) && !isCustomInstance) {
						Cookie cookie = new Cookie("PORTALID", portalId.toString()); // Creating a cookie
						cookie.setPath("/");
						cookie.setMaxAge(-1); // cookie would be removed once the browser closed
						this.apiForm.addCookie(cookie);
					}
					if(!isCustomInstance) {
						List roles=ServiceDeskUtil.getInstance().getUserRolesForApi(ServiceDeskUtil.getInstance().getUserId());
						resJson.put("roles",roles);
						// List.hashCode depends on the elements and their order, so the same roles
						// in the same order always give the same code; a negative hash such as
						// -123 becomes 123.
						int roleCode=roles.hashCode();
						if(roleCode<0)
						{
							roleCode=roleCode*-1; 
						}
						resJson.put("rolecode",roleCode);// non-negative hash of the roles list
					}
					this.apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "changeportal.success"));
				}
			}else {
				// Asset builds reject portal switching entirely, and resJson stays empty here.
				this.apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "mdh.unsupported.operation"));
			}
			if(resJson.length() > 0) {// add <currentportal> only if it is not empty
				this.apiForm.addOutput("currentportal",resJson);
			}
		}
		return null;
	}
	
	/**
	 * No default fields are declared for this module.
	 */
	@Override
	public String[] getDefaultFields() throws Exception {
		return new String[]{};
	}

}

/*
 * Builds the menu trees for an embedded endpoint-management module from two sources: XML menu
 * files under the server home directory, and a module-URL list fetched from a remote server by
 * HTTP POST. The loaded menu JSONs, the menu-name-to-URL map and two "populated" flags are held in
 * static fields and mirrored into an external cache; each getter prefers the cached copy, so every
 * caller sees the same state. The filter methods walk a menu tree recursively, keep only nodes
 * that come back with an "id", and record each kept node's name and url in the action map, which
 * getSelectedMenuURL later reads. resetDCMenuMap clears all of this so the next request reloads
 * it.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DCMenuLoader {

	/**
	 * Created on the first getInstance call; the constructor loads the MDM XML menu at that point.
	 */
	public static DCMenuLoader dcMenuLoader = null;
	private static JSONObject dcMenusJson = new JSONObject();
	private static JSONObject dcMDMMenusJson = new JSONObject();
	private static Map<String, String> actionURLMap = new HashMap<>();
	private static final String DCMENUPATH = "conf" + File.separator + "dc-menus.xml";
	private static final String DCMDMMENUPATH = "conf" + File.separator + "dc-mdm-menus.xml";
	private static final String TOOLSADDON="TOOLSADDON";
	/**
	 * Refers to the MDM XML menu and is checked by getDCMDMMenuJson; isDCMenuJsonsPopulated below
	 * guards dcMenusJson, which both the remote loader and the XML loader write.
	 */
	private static boolean isMenuJsonsPopulated = Boolean.FALSE;
	private static boolean isDCMenuJsonsPopulated = Boolean.FALSE;

	/**
	 * Cache keys are built from the class name, for example "DCMENULOADER_DCMENUSJSON", so each
	 * piece of state has its own entry.
	 */
	private static final String DCMENULOADER_DCMENUSJSON = DCMenuLoader.class.getSimpleName().toUpperCase() + "_DCMENUSJSON";
	private static final String DCMENULOADER_DCMDMMENUSJSON = DCMenuLoader.class.getSimpleName().toUpperCase() + "_DCMDMMENUSJSON";
	private static final String DCMENULOADER_ACTIONURLMAP = DCMenuLoader.class.getSimpleName().toUpperCase() + "_ACTIONURLMAP";
	/**
	 * Records are logged under DCAPIChannel's logger name, not this class's.
	 */
	private static final Logger LOGGER = Logger.getLogger(DCAPIChannel.class.getName());
	private static final String DCMENULOADER_ISMENUJSONSPOPULATED = DCMenuLoader.class.getSimpleName().toUpperCase() + "_ISMENUJSONSPOPULATED";
	private static final String DCMENULOADER_ISDCMENUJSONSPOPULATED = DCMenuLoader.class.getSimpleName().toUpperCase() + "_ISDCMENUJSONSPOPULATED";

	private DCMenuLoader() {
		loadXMLMenudatas();
	}

	public static DCMenuLoader getInstance() {
		if (dcMenuLoader == null) {
			dcMenuLoader = new DCMenuLoader();
		}
		return dcMenuLoader;
	}

	/**
	 * Each setter writes both the static field and the cache, so the matching getter can still
	 * fall back to the field when the cache returns nothing.
	 */
	private static void setMenuJsonsPopulated(boolean isMenuJsonsPopulated) {
		DCMenuLoader.isMenuJsonsPopulated = isMenuJsonsPopulated;
		ExternalCacheRepositoryImpl.getInstance().addToCache(DCMENULOADER_ISMENUJSONSPOPULATED, isMenuJsonsPopulated);
	}

	/**
	 * A value found in the cache wins and overwrites the field; with no cache entry, the last
	 * value set locally is returned.
	 */
	private static boolean isMenuJsonsPopulated() {
		Object isMenuJsonsPopulatedObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(DCMENULOADER_ISMENUJSONSPOPULATED);
		if (isMenuJsonsPopulatedObj != null) {
			isMenuJsonsPopulated = (Boolean) isMenuJsonsPopulatedObj;
		}
		return isMenuJsonsPopulated;
	}

	private static void setDCMenuJsonsPopulated(boolean isDCMenuJsonsPopulated) {
		DCMenuLoader.isDCMenuJsonsPopulated = isDCMenuJsonsPopulated;

		ExternalCacheRepositoryImpl.getInstance().addToCache(DCMENULOADER_ISDCMENUJSONSPOPULATED, isDCMenuJsonsPopulated);
	}

	private static boolean isDCMenuJsonsPopulated() {
		Object isDCMenuJsonsPopulatedObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(DCMENULOADER_ISDCMENUJSONSPOPULATED);
		if (isDCMenuJsonsPopulatedObj != null) {
			isDCMenuJsonsPopulated = (Boolean) isDCMenuJsonsPopulatedObj;
		}
		return isDCMenuJsonsPopulated;
	}

	private static void setDCMenusJson(JSONObject dcMenusJson) {
		DCMenuLoader.dcMenusJson = dcMenusJson;
		ExternalCacheRepositoryImpl.getInstance().addToCache(DCMENULOADER_DCMENUSJSON, dcMenusJson);
	}

	private static JSONObject getDcMenusJson() {
		Object dcMenusJsonObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(DCMENULOADER_DCMENUSJSON);
		if (dcMenusJsonObj != null) {
			dcMenusJson = (JSONObject) dcMenusJsonObj;
		}
		return dcMenusJson;
	}

	private static void setDCMDMMenusJson(JSONObject dcMDMMenusJson) {
		DCMenuLoader.dcMDMMenusJson = dcMDMMenusJson;
		ExternalCacheRepositoryImpl.getInstance().addToCache(DCMENULOADER_DCMDMMENUSJSON, dcMDMMenusJson);
	}

	private static JSONObject getDcMDMMenusJson() {
		Object dcMDMMenusJsonObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(DCMENULOADER_DCMDMMENUSJSON);
		if (dcMDMMenusJsonObj != null) {
			dcMDMMenusJson = (JSONObject) dcMDMMenusJsonObj;
		}
		return dcMDMMenusJson;
	}

	private static void setActionURLMap(Map<String, String> actionURLMap) {
		DCMenuLoader.actionURLMap = actionURLMap;
		ExternalCacheRepositoryImpl.getInstance().addToCache(DCMENULOADER_ACTIONURLMAP, actionURLMap);
	}

	/**
	 * The cast assumes the cache entry was written by setActionURLMap.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, String> getActionURLMap() {
		Object actionURLMapObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(DCMENULOADER_ACTIONURLMAP);
		if (actionURLMapObj != null) {
			actionURLMap = (Map<String, String>) actionURLMapObj;
		}
		return actionURLMap;
	}

	/**
	 * Loads only the MDM menu file; the main XML menu is loaded later by getDCMenuJsonfromSDP. A
	 * missing file still marks the menu populated, holding an empty object, so getDCMDMMenuJson
	 * then returns an object without "items".
	 */
	private void loadXMLMenudatas() {
		try {
			String home = ServiceDeskUtil.getInstance().getServerHomeDir();
			String dcMdmMenuXml = home + File.separator + DCMDMMENUPATH;
			setDCMDMMenusJson(loadXMLMenudatas(dcMdmMenuXml));
			setMenuJsonsPopulated(Boolean.TRUE);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the remote module menu, or a status object. A demo build uses the bundled API key,
	 * otherwise the per-user key. If the per-user key lookup throws, the method stops early and
	 * returns the HTML-encoded user and domain names with dc_status "usernot available"; a domain
	 * of "-" is shown as "Local Authentication".
	 */
	public JSONObject getMenusJsonFromDC(HttpServletRequest request) {
		JSONObject dcMenuJSON = new JSONObject();
		try {
			boolean isDemoBuild = SDDataManager.getInstance().isDemoBuild();
			String apiKey = null;
			if (isDemoBuild) {
				apiKey = DCBundlingUtil.getDCAPIKey();
			} else {
				try {
					apiKey = DCAPIChannel.getInstance().getAPIKeyOfDCForUser();
				} catch (Exception e) {
					Long userIdforSDP = ServiceDeskUtil.getInstance().getUserId();
					String userNameforSDP = ServiceDeskUtil.getInstance().getUserName(userIdforSDP);
					String domainNameforSDP = ServiceDeskUtil.getInstance().getDomainNameForUserId(userIdforSDP);
					dcMenuJSON.put("userName", XSSEncoder.getInstance().encodeHTML(userNameforSDP));
					if (domainNameforSDP.equalsIgnoreCase("-")) {
						domainNameforSDP = "Local Authentication";
					}
					dcMenuJSON.put("dc_status", "usernot available");
					dcMenuJSON.put("domainName", XSSEncoder.getInstance().encodeHTML(domainNameforSDP));
					return dcMenuJSON;
				}
			}

			// The POST carries the API key, the session's ticket and the bundled user agent as
			// headers, and sends no body or parameters.
			String servletURL = "/api/" + DCAPIChannel.desktopCentralAPIVersion + "/desktop/moduleurl";
			String sessionId = request.getSession().getId();
			String ticket = SDPAuthenticationUtil.getInstance().getTicket(sessionId);
			HashMap<String, String> headers = new HashMap<>();
			headers.put("Authorization", apiKey);
			headers.put("ticket", ticket);
			headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			JSONObject responsefromDC = (JSONObject) DCAPIChannel.getInstance().performHttpPost(servletURL, headers, null, null);
			LOGGER.log(Level.FINE, "response @$#" + responsefromDC);
			// A response without "status" throws here and ends in the outer catch, giving
			// {"error":"commonerror"}.
			String result = responsefromDC.get("status").toString();
			if (result != null && result.equalsIgnoreCase("success")) {
				JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
				// On success the result object is replaced wholesale by
				// message_response.moduleurl, which filterMenuJSONFromDC expects to hold a
				// DCMenuItems array.
				dcMenuJSON = responseJSON.getJSONObject("moduleurl");
			} else {
				dcMenuJSON.put("error", "commonerror");
			}
		} catch (Exception e) {
			dcMenuJSON.put("error", "commonerror");
			LOGGER.log(Level.SEVERE, "Exception while getting desktop central menu list", e);
		}
		return dcMenuJSON;
	}

	/**
	 * Fresh empty objects and false flags are written to both the fields and the cache, so the
	 * next filter or MDM call reloads from its source.
	 */
	public void resetDCMenuMap() {
		setDCMenusJson(new JSONObject());
		setDCMDMMenusJson(new JSONObject());
		setMenuJsonsPopulated(Boolean.FALSE);
		setDCMenuJsonsPopulated(Boolean.FALSE);
		setActionURLMap(new HashMap<String, String>());
	}

	/**
	 * Parses the file, converts the root element to JSON and returns {"menus":
	 * DCMenus.DCMenuItems}. A missing file returns {}, and any parse or lookup failure returns
	 * {"error":"commonerror"}.
	 */
	public JSONObject loadXMLMenudatas(String xmlFile) {
		try {
			File file = new File(xmlFile);
			if (file.exists()) {
				DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
				Document doc = builder.parse(xmlFile);
				Node dcMenuNode = doc.getDocumentElement();
				JSONObject dcMenuObject = CommonUtil.getInstance().convertXmlNodeToJsonObject(dcMenuNode);
				JSONArray menus = dcMenuObject.getJSONObject("DCMenus").getJSONArray("DCMenuItems");
				// With the tools add-on, the children of ADMIN_GS are lifted into DC_ADMIN's item
				// list in its place; for example [A, ADMIN_GS{X, Y}, B] becomes [A, B, X, Y].
				if(UEMMetaDataUtil.getIsToolsAddonAvailable()) {
					for(int i=0;i<menus.length();i++) {
						JSONObject menu = menus.getJSONObject(i);
						String name = menu.get("name").toString();
						if(name.equals("DC_ADMIN") && menu.has("DCMenuItems")) {
							JSONArray menuItems = menu.getJSONArray("DCMenuItems");
							for(int j=0;j<menuItems.length();j++) {
								JSONObject subMenu = menuItems.getJSONObject(j);
								String menuName = subMenu.get("name").toString();
								if(menuName.equals("ADMIN_GS")) {
									if(subMenu.has("DCMenuItems")) {
										JSONArray subMenuItems = subMenu.getJSONArray("DCMenuItems");
										for(int k=0;k<subMenuItems.length();k++) {
											// Appending at the end leaves index j still on
											// ADMIN_GS, so the removal that follows takes out the
											// right entry: [A, ADMIN_GS, B, X, Y] minus index 1
											// gives [A, B, X, Y].
											menuItems.put(subMenuItems.getJSONObject(k));
										}
										menuItems.remove(j);
										menu.put("DCMenuItems", menuItems);
									}
									// Only the first ADMIN_GS under DC_ADMIN is handled, and the
									// outer break below stops after the first DC_ADMIN.
									break;
								}
							}
							break;
						}
					}
				}
				return new JSONObject().put("menus", menus);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new JSONObject().put("error", "commonerror");
		}

		return new JSONObject();
	}

	/**
	 * Fetches from the remote server only while the shared flag is false. After a successful
	 * filter the flag is set, so later calls reuse the stored JSON without a network call.
	 */
	public JSONObject filterMenuJSONFromDC(HttpServletRequest request) {
		JSONObject filterMenuJson = new JSONObject();
		if (!isDCMenuJsonsPopulated()) {
			setDCMenusJson(getMenusJsonFromDC(request));
		}
		// A stored object carrying dc_status or error is not a menu and goes to the else branch.
		if ((getDcMenusJson() != null) && (!getDcMenusJson().has("dc_status")) && (!getDcMenusJson().has("error"))) {
			JSONArray filteredMenus = new JSONArray();
			try {
				JSONArray dcMenusArray = getDcMenusJson().getJSONArray("DCMenuItems");
				// An empty item list reports "notaccess" and clears the flag, so the next call
				// fetches again.
				if (dcMenusArray.length() <= 0) {
					setDCMenuJsonsPopulated(Boolean.FALSE);
					filterMenuJson.put("error", "notaccess");
					LOGGER.log(Level.SEVERE, "Exception while gettting DC menus from Desktop Central");
				} else {
					int len = dcMenusArray.length();
					for (int i = 0; i < len; i++) {
						JSONObject dcMenuJson = dcMenusArray.getJSONObject(i);
						JSONObject menusJson = filterMenuJsonDC(dcMenuJson, request);
						if (menusJson.has("id")) {
							filteredMenus.put(menusJson);
						}
					}
					filterMenuJson.put("items", filteredMenus);
					setDCMenuJsonsPopulated(Boolean.TRUE);
				}
			} catch (Exception e) {
				setDCMenuJsonsPopulated(Boolean.FALSE);
				filterMenuJson.put("error", "commonerror");
				LOGGER.log(Level.SEVERE, "Exception while gettting DC menus from Desktop Central", e);
			}
		} else {
			// This branch covers the "usernot available" object, which is returned as is so the
			// caller can show the user and domain; in both branches the flag is cleared so the
			// next call retries.
			if (!getDcMenusJson().has("error")) {
				setDCMenuJsonsPopulated(Boolean.FALSE);
				return getDcMenusJson();
			} else {
				setDCMenuJsonsPopulated(Boolean.FALSE);
				filterMenuJson.put("error", "commonerror");
			}
		}
		return filterMenuJson;
	}

	/**
	 * Reloads the XML menu whenever the shared flag is false. It never sets that flag itself, so
	 * unless filterMenuJSONFromDC has set it, the file is parsed on every call. A stored object
	 * without "menus" throws and ends as commonerror.
	 */
	public JSONObject getDCMenuJsonfromSDP(HttpServletRequest request) {
		JSONObject filterMenuJson = new JSONObject();
		try {
			if (!isDCMenuJsonsPopulated()) {
				String home = ServiceDeskUtil.getInstance().getServerHomeDir();
				String dcMenuXml = home + File.separator + DCMENUPATH;
				setDCMenusJson(loadXMLMenudatas(dcMenuXml));
			}
			JSONArray filteredMenus = new JSONArray();
			JSONArray dcMenusArray = getDcMenusJson().getJSONArray("menus");
			int len = dcMenusArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject dcMenuJson = dcMenusArray.getJSONObject(i);
				JSONObject menusJson = filterMenuJson(dcMenuJson, request);
				if (menusJson.has("id")) {
					filteredMenus.put(menusJson);
				}
			}
			filterMenuJson.put("items", filteredMenus);
		} catch (Exception e) {
			filterMenuJson.put("error", "commonerror");
			LOGGER.log(Level.SEVERE, "Exception while loading the menus from SDP", e);
		}
		return filterMenuJson;
	}

	/**
	 * A node is kept only if it passes the role check and, when the tools add-on is present, has
	 * license TOOLSADDON. A node that fails returns {}, and the parent then drops it together with
	 * all its children.
	 */
	public JSONObject filterMenuJson(JSONObject menuJson, HttpServletRequest request) {
		JSONObject filterMenuObject = new JSONObject();

		try {
			if (isValidRole(request, menuJson.getString("role"))) {
				// Without the add-on, the license field is never read, so every node passes this
				// check.
				if(!UEMMetaDataUtil.getIsToolsAddonAvailable() ||
						menuJson.get("license").toString().equalsIgnoreCase(TOOLSADDON)) {
					Map<String, String> actionURLMap = getActionURLMap();
					if (menuJson.has("DCMenuItems")) {
						JSONArray filterItemsArray = new JSONArray();
						JSONArray menus = menuJson.getJSONArray("DCMenuItems");
						int len = menus.length();
						for (int i = 0; i < len; i++) {
							JSONObject itemJson = menus.getJSONObject(i);
							JSONObject filterItemJson = filterMenuJson(itemJson, request);
							if (filterItemJson.has("id")) {
								filterItemsArray.put(filterItemJson);
							}
						}
						filterMenuObject.put("items", filterItemsArray);
					}
					// A node without url or name throws before "id" is set and is dropped. Because
					// "id" is put before i18n and descriptiveName are read, a node lacking those
					// is still kept, only without those fields.
					String actionUrl = menuJson.get("url").toString();
					String actionName = menuJson.get("name").toString();
					// Keys are menu names. Children are recorded before their parent, so when a
					// name repeats, the entry visited last overwrites the earlier one.
					actionURLMap.put(actionName, actionUrl);
					filterMenuObject.put("id", menuJson.get("name").toString());
					filterMenuObject.put("i18n_key", menuJson.get("i18n").toString());
					filterMenuObject.put("displayname", menuJson.get("descriptiveName").toString());

					setActionURLMap(actionURLMap);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while loading the menus from SDP", e);
		}
		return filterMenuObject;
	}

	// mdm
	public JSONObject getDCMDMMenuJson(HttpServletRequest request) {
		// Filters the MDM menu through the same role and license rules as the XML menu.
		JSONObject filterMenuJson = new JSONObject();
		// After resetDCMenuMap the flag is false, so the MDM file is read again here.
		if(!isMenuJsonsPopulated()) {
			loadXMLMenudatas();
		}
		JSONArray filteredMenus = new JSONArray();
		try {
			// Any failure, including a stored object without "menus", is swallowed, and the result
			// is {} without "items".
			JSONArray dcMenusArray = getDcMDMMenusJson().getJSONArray("menus");
			int len = dcMenusArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject dcMDMMenuJson = dcMenusArray.getJSONObject(i);
				JSONObject menusJson = filterMenuJson(dcMDMMenuJson, request);
				if (menusJson.has("id")) {
					filteredMenus.put(menusJson);
				}
			}
			filterMenuJson.put("items", filteredMenus);
		} catch (Exception e) {}

		return filterMenuJson;
	}

	

	/**
	 * Filters remote menu nodes without any role or license check. It recurses into DCMenuItems,
	 * SUBMenuItems and FeatureItems, and all three write "items", so when several are present,
	 * FeatureItems wins over SUBMenuItems and SUBMenuItems wins over DCMenuItems.
	 */
	public JSONObject filterMenuJsonDC(JSONObject menuJson, HttpServletRequest request) {
		JSONObject filterMenuObject = new JSONObject();
		try {
			Map<String, String> actionURLMap = getActionURLMap();
			if (menuJson.has("DCMenuItems")) {
				JSONArray filterItemsArray = new JSONArray();
				JSONArray menus = menuJson.getJSONArray("DCMenuItems");
				int len = menus.length();
				for (int i = 0; i < len; i++) {
					JSONObject itemJson = menus.getJSONObject(i);
					JSONObject filterItemJson = filterMenuJsonDC(itemJson, request);
					if (filterItemJson.has("id")) {
						filterItemsArray.put(filterItemJson);
					}
				}
				filterMenuObject.put("items", filterItemsArray);
			}
			if (menuJson.has("SUBMenuItems")) {
				JSONArray filterSubItemsArray = new JSONArray();
				JSONArray menus = menuJson.getJSONArray("SUBMenuItems");
				int len = menus.length();
				for (int i = 0; i < len; i++) {
					JSONObject itemJson = menus.getJSONObject(i);
					JSONObject filterSubItemJson = filterMenuJsonDC(itemJson, request);
					if (filterSubItemJson.has("id")) {
						filterSubItemsArray.put(filterSubItemJson);
					}
				}
				filterMenuObject.put("items", filterSubItemsArray);
			}
			if (menuJson.has("FeatureItems")) {
				JSONArray filterFeatureItemsArray = new JSONArray();
				JSONArray menus = menuJson.getJSONArray("FeatureItems");
				int len = menus.length();
				for (int i = 0; i < len; i++) {
					JSONObject itemJson = menus.getJSONObject(i);
					JSONObject filterFeatureItemJson = filterMenuJsonDC(itemJson, request);
					if (filterFeatureItemJson.has("id")) {
						filterFeatureItemsArray.put(filterFeatureItemJson);
					}
				}
				filterMenuObject.put("items", filterFeatureItemsArray);
			}
			String actionUrl = menuJson.get("url").toString();
			String actionName = menuJson.get("name").toString();
			actionURLMap.put(actionName, actionUrl);
			filterMenuObject.put("id", menuJson.get("name").toString());
			// Remote nodes use "displayname" and get no i18n_key, unlike the XML nodes handled by
			// filterMenuJson.
			filterMenuObject.put("displayname", menuJson.get("displayname").toString());

			setActionURLMap(actionURLMap);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while parsing the json object from DC", e);
		}
		return filterMenuObject;
	}

	/**
	 * Checks the current service-desk user, not anything in the request. It returns false only
	 * when that user has the DCAdmin role and the menu's role is "DCAdmin" in any case; a user
	 * without that role sees every role. A missing or null role, or a failed lookup, also returns
	 * false.
	 */
	public boolean isValidRole(HttpServletRequest request, String role) {
		try {
			boolean roles = ServiceDeskUtil.getInstance().isUserContainsRole("DCAdmin");
			if (roles && role.equalsIgnoreCase("DCAdmin")) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The map is filled only as a side effect of the filter methods, so before any of them has
	 * run, and for any unknown name, the fallback home URL is returned.
	 */
	public String getSelectedMenuURL(String selectedMenuName) {
		String url = null;
		try {
			url = getActionURLMap().get(selectedMenuName);
			if (url == null) {
				url = "/webclient#/uems/home/";
			}
		} catch (Exception e) {}
		return url;
	}

	/**
	 * Makes sure a ticket exists for the logged-in user and their domain, then appends the jump
	 * parameters and the session's ticket. The buffer passed in is also changed, because the
	 * parameters are appended to it before a new buffer is returned.
	 */
	public static StringBuffer getDCJumpToURL(HttpServletRequest request, HttpServletResponse response, StringBuffer jumpUrl) throws Exception {
		String sdpUserName = ServiceDeskUtil.getInstance().getLoginName();
		Long loginID = ServiceDeskUtil.getInstance().getLoginId();
		ServiceDeskUtil.getInstance().getDomainNameForUserId(loginID);
		String doaminName = DCPluginUtil.getInstance().getLoginUserDomainName(loginID);
		SDPAuthenticationUtil sdpAuthenticationUtil = SDPAuthenticationUtil.getInstance();
		sdpAuthenticationUtil.checkAndCreateTicket(request, response, sdpUserName, doaminName);
		String sessionID = request.getSession().getId();
		// Starts with "?", so jumpUrl is expected to have no query string yet.
		jumpUrl.append("?jumpto=true");
		jumpUrl.append("&integrationMode=true");
		String finalURL = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(jumpUrl.toString(), sessionID);
		jumpUrl = new StringBuffer(finalURL);
		return jumpUrl;
	}

}

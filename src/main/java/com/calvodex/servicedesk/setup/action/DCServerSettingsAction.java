/*
 * Serves the admin settings page for an integrated UEM server and dispatches each request to one
 * branch of a long if/else chain, chosen by the form's save, remove and sync fields or by its
 * operation name. Most branches write a JSON body or a short XML-style text body straight to the
 * response and return null, so no view is rendered. Only the authorization failures, the
 * asset-action branch and the final fall-through return a forward. The getDomain, otpValidator and
 * generateApiKey branches call the remote server through DCAPIChannel and may pick a custom trust
 * store; each removes the trust store registered under "DCAPIChannel-generateAPI" in a finally
 * block. When no branch writes a body, the default branch copies the stored integration
 * configuration into the form for display.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AssociatedApplicationsForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.utils.FIPSUtil;

import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no per-request state: every value lives in locals, the request, the response or the form
 * passed to execute, so one instance can serve concurrent requests.
 */
public class DCServerSettingsAction {

    private static final Logger LOGGER = Logger.getLogger(DCServerSettingsAction.class.getName());

    /**
     * The order of checks decides which branch runs. The asset action is tested first, and it ends
     * the request only when a dcaction parameter is present. After that the save field beats the
     * remove field, and both beat the MSP sync and every operation name. Any exception not caught
     * inside a branch reaches the outer catch, which logs it and adds a failure message, and
     * control then returns the "null" forward at the end.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);

        try {
            // Set before any branch so that every forward, the AuthError ones included, renders
            // under the admin tab.
            request.setAttribute("tabName", bnd.getString("sdp.header.admin"));
            // The mapping must supply an AssociatedApplicationsForm; any other form type throws
            // ClassCastException, which the outer catch turns into the generic failure message.
            AssociatedApplicationsForm settingsForm = (AssociatedApplicationsForm) form;
            String save = settingsForm.getSave();
            String remove = settingsForm.getRemove();
            String serverName = settingsForm.getServerName();
            String serverPort = settingsForm.getServerPort();
            String serverProtocol = settingsForm.getServerProtocol();
            String operation = settingsForm.getOperation();

            String dcAPIkey = settingsForm.getApiKey();

            // Records the caller's address and user agent; it is used only as the extra argument
            // to removeCustomTrustStore in the finally blocks below.
            JSONObject paramMap = new JSONObject();
            paramMap.put("ip-address", request.getRemoteAddr());
            paramMap.put("user-agent", request.getHeader("User-Agent"));

            // syncToDC is checked only under an MSP license; syncDataToDC then picks what to push,
            // either "mail" or "sites".
            String syncToDC = settingsForm.getSyncToDC();
            String syncDataToDC = settingsForm.getSyncDataToDC();
            // When the operation is AssetAction but no dcaction parameter is sent, this block is
            // skipped and the request goes on through the save/remove/operation chain below.
            if (operation != null && operation.equalsIgnoreCase("AssetAction"))//common call for Asset in workstation details
            {
                String action = request.getParameter("dcaction");
                if (action != null) {
                    request.setAttribute("action", String.valueOf(action));
                    String wsName = request.getParameter("wsName");
                    // The module check comes first, so a disabled Assets module denies every
                    // dcaction, chatUser included.
                    boolean isAssetModuleEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Assets");
                    if (!isAssetModuleEnabled) {
                        String ErrorMsg = bnd.getString("sdp.common.userprivilege");
                        request.setAttribute("technicianAllowed", "false");
                        request.setAttribute("ErrorMsg", ErrorMsg);
                        return mapping.findForward("AuthError");
                    }
                    // Remote control is refused whenever the integrated product is one of those
                    // listed in isRemoteControlUnsupportedUEMProduct, whatever the user's rights.
                    if ("remotecontrol".equalsIgnoreCase(action) && isRemoteControlUnsupportedUEMProduct()) {
                        String ErrorMsg = bnd.getString("sdp.common.userprivilege");
                        request.setAttribute("technicianAllowed", "false");
                        request.setAttribute("ErrorMsg", ErrorMsg);
                        return mapping.findForward("AuthError");
                    }
                    // chatUser actions skip the workstation lookup, so they need only the module
                    // check above.
                    if (wsName != null && !"chatUser".equalsIgnoreCase(action)) {
                        boolean isUserAllowedToViewAsset = false;
                        Long wsId = ScanUtil.getInstance().getWorkstationId(wsName, null, false);
                        // Three cases: under restricted access with a known workstation, the
                        // per-user check decides; an unknown workstation is always denied; a known
                        // workstation without restricted access is allowed. For example,
                        // restricted access off and a known id falls through both tests.
                        if (ServiceDeskUtil.getInstance().isRestrictedAccess() && wsId != null) {
                            isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId);
                            if (!isUserAllowedToViewAsset) {
                                String ErrorMsg = bnd.getString("sdp.common.userprivilege");
                                request.setAttribute("technicianAllowed", "false");
                                request.setAttribute("ErrorMsg", ErrorMsg);
                                return mapping.findForward("AuthError");
                            }
                        } else if (wsId == null) {
                            String ErrorMsg = bnd.getString("sdp.common.userprivilege");
                            request.setAttribute("technicianAllowed", "false");
                            request.setAttribute("ErrorMsg", ErrorMsg);
                            return mapping.findForward("AuthError");
                        }
                    }
                    // The name is passed on for the asset action view, including for chatUser,
                    // which skipped the lookup.
                    if (wsName != null) {
                        request.setAttribute("wsName", wsName);
                    }
                    return mapping.findForward("assetAction");
                }
            }

            // Only SDAdmin users may save. The save flag is cleared on the form before the
            // settings are validated.
            if (save != null) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
			return mapping.findForward("AuthError");
		}
                settingsForm.setSave(null);
                // If any of name, port or protocol is missing, nothing is written here, and
                // execution falls out of the chain to the final "null" forward.
                if (serverName != null && serverPort != null && serverProtocol != null) {
                    try {
                        String appUrl = serverProtocol + "://" + serverName + ":" + serverPort;
                        // The returned string drives the outcome: "invalid_apikey" gives the
                        // API-key failure body, "success" (any case) marks the server as running,
                        // and any other value, null included, gives isServerRunning false.
                        String isValid = DCBundlingUtil.getInstance().validateDCServerSettings(serverProtocol, serverName, serverPort, dcAPIkey);
                        if (isValid != null && isValid.equalsIgnoreCase("invalid_apikey")) {
                            response.setContentType("application/json");
                            response.setCharacterEncoding("UTF-8");
                            response.setHeader("Content-disposition", "attachment; filename=DCServerSettingsisAPIKeyValid.json");
                            PrintWriter out = response.getWriter();
                            out.print("{status:'Failure', isAIKeyValid:'false'}");
                            out.close();
                            return null;
                        }
                        // The literal is on the left of equalsIgnoreCase, so a null result yields
                        // false rather than an exception.
                        Boolean isServerRunning = "success".equalsIgnoreCase(isValid);
                        if (isServerRunning) {
                            // The settings are persisted, the schedule reconfigured and the system
                            // log written only when validation succeeded. An unreachable server is
                            // reported as isServerRunning 'false' and nothing is stored.
                            DCBundlingUtil.updateSDPServerInfo(request, serverName, serverPort, serverProtocol, dcAPIkey);
                            CalendarScheduler.disableTaskInputForSchedule("DCSchedule");
                            CalendarScheduler.enableCriticalTaskInputForSchedule("DCSchedule", "DCOperationsTemplate");
                            ServiceDeskUtil instance = ServiceDeskUtil.getInstance();
                            String s = DCBundlingUtil.getInstance().getIntegProdName() + " server configured successfully";
                            ServiceDeskUtil.getInstance();
                            ServiceDeskUtil.getInstance();
                            instance.populateSystemLog("Admin", "UEM Product Settings", s, " ", 2, 1);
                        }
                        response.setContentType("application/json");
                        response.setCharacterEncoding("UTF-8");
                        response.setHeader("Content-disposition", "attachment; filename=DCServerSettingsisServerRunning.json");
                        PrintWriter out = response.getWriter();
                        out.print("{status:'success', isServerRunning:'" + isServerRunning + "'}");
                        out.close();
                        return null;
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception while saving the DCServer settings : ", e);
                        ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.failure.save"), true);
                        response.setContentType("application/json");
                        response.setCharacterEncoding("UTF-8");
                        response.setHeader("Content-disposition", "attachment; filename=DCServerSettingsSSLHandshake.json");
                        PrintWriter out = response.getWriter();
                        // An error counts as certificate-related when its message mentions PKIX or
                        // SSLHandshakeException, or when the FIPS-mode check in PKIXPathUtil
                        // recognises it. Rebranded installations get their own status string so
                        // the client can show matching text.
                        if (e.getMessage().indexOf("PKIX") >= 0 || e.getMessage().indexOf("SSLHandshakeException") >= 0 || PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR, false, e)) {
                            if(SDDataManager.getInstance().isRebranded()){
                                out.print("{status:'Failure-HTTPS-rebranded'}"); //No I18N
                            } else {
                                out.print("{status:'Failure-HTTPS'}"); //No I18N
                            }

                        } else {
                            out.print("{status:'failure'}");
                        }
                        out.close();
                        return null;
                    }
                }
            } else if (remove != null) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                    return mapping.findForward("AuthError");
                }
                try {
                    // Only the connection keys (server, port, protocol, apiKey) are removed from
                    // the stored configuration object and written back; any other keys in it are
                    // kept.
                    JSONObject configObj = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
                    configObj.remove("server");
                    configObj.remove("port");
                    configObj.remove("protocol");
                    configObj.remove("apiKey");
                    IntegrationUtil.getInstance().updateIntegrationServiceConfiguration(configObj, "UEM Products");
                    // The form fields, the schedule and the system log are updated only after the
                    // configuration write succeeds. If it throws, the catch below answers with an
                    // XML failure instead.
                    settingsForm.clearAllFileds(true);
                    CalendarScheduler.disableTaskInputForSchedule("DCSchedule");
                    ServiceDeskUtil instance = ServiceDeskUtil.getInstance();
                    ServiceDeskUtil.getInstance();
                    ServiceDeskUtil.getInstance();
                    instance.populateSystemLog("Admin", "UEM Product Settings", "UEM Product integration removed", " ", 2, 3);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=RemoveDCServerSettings.json");
                    PrintWriter out = response.getWriter();
                    out.print("{status:'success', appname:'UEM Products'}");
                    out.close();
                    return null;
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while removing the DCServer settings : ", e);
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=RemoveDCServerSettingsFailureCase.xml");
                    PrintWriter out = response.getWriter();
                    out.print("<Result>Failure</Result>");
                    out.close();
                    return null;
                }
            } else if (ServiceDeskUtil.isMSPLicense() && syncToDC != null) {

                try {
                    if (syncDataToDC != null && syncDataToDC.equalsIgnoreCase("mail")) {
                        boolean status = DCCommonUtil.getInstance().updateMailServerSettings(request);
                        // sendStatusMessage writes Success or Failure as text, following the
                        // boolean returned by the update.
                        sendStatusMessage(response, status);
                    } else if (syncDataToDC != null && syncDataToDC.equalsIgnoreCase("sites")) {

                        boolean status = DCCommonUtil.getInstance().syncronizeAllSitestoDC(request);
                        sendStatusMessage(response, status);

                    }
                    return null;
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while removing the DCServer settings : ", e);
                    return null;
                }
            } else if (operation != null && operation.equalsIgnoreCase("CheckDCBuildCompatability")) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    return mapping.findForward("AuthError");
                }
                boolean isDCCompable = DCCommonUtil.getInstance().checkDCBuildCompatability();
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                response.setHeader("Content-disposition", "attachment; filename=CheckDCBuildCompatability.json");
                PrintWriter out = response.getWriter();
                JSONObject result = new JSONObject();

                if (isDCCompable) {
                    // A compatible build resets the cached menu map; an incompatible one records
                    // the unsupported-version status on DCBundlingUtil instead.
                    DCMenuLoader.getInstance().resetDCMenuMap();
                    result.put("status", "Success");
                } else {
                    DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_SDP_UNSUPPORTED_VERSION);
                    result.put("status", "Failure");
                }
                result.put("min_compat_build", UEMMetaDataUtil.getCompatibleBuildNumber());
                result.put("dc_patch_url", DCBundlingUtil.getDCUpgradeLink());
                // Printing the JSONObject writes its toString form, which is well-formed JSON,
                // unlike the hand-written bodies in the save branch.
                out.print(result);
                out.close();
                return null;
            } else if (operation != null && operation.equalsIgnoreCase("CheckConnection")) {

                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    return mapping.findForward("AuthError");
                }

                boolean isServerRunning = false;
                boolean isCertError = false;
                // Only an exception whose message contains "PKIX" sets isCertError. Any other
                // exception leaves both flags false, which later gives a plain Failure result.
                try {
                    isServerRunning = DCBundlingUtil.getInstance().testDCConnection();
                } catch (Exception ex) {
                    if (ex.getMessage().indexOf("PKIX") >= 0) {
                        isCertError = true;
                    }
                }
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                response.setHeader("Content-disposition", "attachment; filename=DCServerSettingsAPIFailure.xml");
                PrintWriter out = response.getWriter();

                // The API key is checked whatever the connection result. The string "false" (any
                // case) ends the request with APIFailure before the connection outcome is
                // reported.
                String isAPIValid = DCBundlingUtil.getInstance().requestValidateAPIKey();
                if (isAPIValid != null && isAPIValid.equalsIgnoreCase("false")) {
                    out.print("<Result>APIFailure</Result>");
                    return null;
                }
                if (isServerRunning) {
                    IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
                    String appApiKey = DCCommonUtil.getInstance().getDCApiKey();
                    // The remote build number decides how the key is sent. For build 114254000 the
                    // key goes as an apiKey query parameter and no apiKey header is added; from
                    // 114254001 on it goes only in the apiKey header below. The Authorization
                    // header carries it in both cases.
                    int dcBuild = UEMMetaDataUtil.getBuildNumber();
                    String servletUrl = "DCRequestServlet?action=addConfig";
                    // older builds take the API key as a query parameter instead of a header
                    if (dcBuild < 114254001) {
                        servletUrl += "&apiKey=" + appApiKey;
                    }
                    StringBuffer url = new StringBuffer(servletUrl);
                    url.append("&serverProtocol=");
                    url.append(ServiceDeskUtil.getInstance().getScheme());
                    url.append("&serverName=");
                    // The local web URL is split at its last colon into a server part and a port.
                    // A URL ending in ":8080" sends "8080" as serverPort and everything before
                    // that colon as serverName.
                    String sdUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
                    String port = "";
                    if (sdUrl.lastIndexOf(":") > -1) {
                        port = sdUrl.substring(sdUrl.lastIndexOf(":") + 1);
                        sdUrl = sdUrl.substring(0, sdUrl.lastIndexOf(":"));
                    }
                    url.append(sdUrl);
                    url.append("&serverPort=");
                    url.append(port);

                    // isPlugInMode is true when either the integration service is enabled or the
                    // MDM plug-in flag reads "true"; otherwise it is false.
                    String isShowDCMenu = (IntegrationUtil.getInstance().isServiceEnabled("UEM Products")) ? "true" : "false";
                    String isShowDCMDMMenu = ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL", "DC_MDM_PLUGIN_MODE");
                    url.append("&isPlugInMode=");
                    if ((isShowDCMDMMenu != null && isShowDCMDMMenu.equalsIgnoreCase("true")) || (isShowDCMenu != null && isShowDCMenu.equalsIgnoreCase("true"))) {
                        url.append("true");
                    } else {
                        url.append("false");
                    }

                    try {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "text/xml; charset=\"UTF-8\"");
                        headers.put("Authorization", appApiKey);
                        if (dcBuild >= 114254001) {
                            headers.put("apiKey", appApiKey);
                        }
                        // The remote reply is parsed as XML. The configuration counts as saved if
                        // any ServerStatus element carries status "success".
                        String responseFromRemote = DCCommonUtil.getInstance().fetchRemoteResponse(url.toString(), headers, null, "GET");
                        Document doc = DCCommonUtil.getInstance().createDocument(responseFromRemote);
                        Element root = doc.getDocumentElement();
                        NodeList list = root.getElementsByTagName("ServerStatus");
                        boolean dcConfigSaved = false;
                        for (int i = 0; i < list.getLength(); i++) {
                            Node node = list.item(i);
                            // An element without a status attribute makes getNamedItem return
                            // null; the resulting exception is caught below and only logged.
                            String status = node.getAttributes().getNamedItem("status").getNodeValue();
                            if (status.equals("success")) {
                                dcConfigSaved = true;
                            }
                        }
                        // Failing to register on the remote side is only logged. The reply still
                        // says Success, because the connection itself worked.
                        if (!dcConfigSaved) {
                            LOGGER.log(Level.INFO, "Unknown error while trying to save SDP details in DC");
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.INFO, "Exception while trying to save SDP details in DC ", ex.getMessage());
                    }

                    // Both outcomes add a success-level message. Its second half states whether
                    // the connection was made, while the first half always reports the settings as
                    // saved.
                    ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.success.save")+". "+bnd.getString("sdp.admin.DCServerSettingsAction.success.connect"));
                    out.print("<Result>Success</Result>");
                } else {
                    ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.success.save")+". "+bnd.getString("sdp.admin.DCServerSettingsAction.failure.connect"));
                    if (isCertError) {
                        out.print("<Result>Failure-HTTPS</Result>"); // No I18N
                    } else {
                        out.print("<Result>Failure</Result>");
                    }
                }
                out.close();
                return null;
            } else if (operation != null && operation.equalsIgnoreCase("getDomain")) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    return mapping.findForward("AuthError");
                }
                // Each parameter is passed through removeURLCharacters before it is used to build
                // the remote request.
                String host = SecurityUtil.getInstance().removeURLCharacters(request.getParameter("server"));
                JSONObject status = new JSONObject();
                String port = SecurityUtil.getInstance().removeURLCharacters(request.getParameter("port"));
                String protocol = SecurityUtil.getInstance().removeURLCharacters(request.getParameter("protocol"));
                StringBuffer url = new StringBuffer();

                // An explicit isCustomTrustStore=true from the client keeps the temporary
                // "DCAPIChannel-generateAPI" store. Otherwise, if protocol, host and port match
                // the saved integration, the store of the live "DCAPIChannel" module is used and
                // the flag is turned on.
                boolean isCustomTrustStore = false;
                if (request.getParameter("isCustomTrustStore") != null) {
                    isCustomTrustStore = Boolean.parseBoolean(request.getParameter("isCustomTrustStore"));
                }
                String customTrustStoreModuleName = "DCAPIChannel-generateAPI";
                if (!isCustomTrustStore && DCCommonUtil.getInstance().isSameUEMConfiguration(protocol, host, port)) {
                    customTrustStoreModuleName = "DCAPIChannel";
                    isCustomTrustStore = true;
                }
                try {
                    if(protocol != null && host != null && !protocol.equals("") && !host.equals("")){
                        url = url.append(protocol);
                        url = url.append("://");
                        url = url.append(SecurityUtil.getInstance().removeURLCharacters(host));
                    }
                    // A non-numeric port makes Long.parseLong throw NumberFormatException, which
                    // the generic catch reports as commonerror unless the FIPS check classifies
                    // it.
                    if(port != null && !port.equals("")){
                        url = url.append(":");
                        url = url.append(Long.parseLong(port));
                    }
                    // The API version comes from DCAPIChannel, so this path follows whatever
                    // version that class declares.
                    String servletURL = "/api/" + DCAPIChannel.desktopCentralAPIVersion + "/desktop/Discover";
                    url.toString();

                    Properties prop = new Properties();
                    prop.put("protocol", protocol);
                    prop.put("hostName", host);
                    prop.put("port", port);
                    prop.put("servlet", servletURL);

                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
                    // The discovery call sends no body. The Properties carry the protocol, host,
                    // port and servlet path that the channel connects to.
                    JSONObject responsefromDC = DCAPIChannel.getInstance().sendAPICallForGenerateAPI(prop, null, headers, customTrustStoreModuleName,isCustomTrustStore);

                    // The domains are read from message_response.discover.login_data.domain_list;
                    // a missing level throws JSONException and ends in the commonerror reply.
                    JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                    JSONObject domainJSON = responseJSON.getJSONObject("discover");
                    JSONObject responseArray = domainJSON.getJSONObject("login_data");
                    Object domainObj = responseArray.get("domain_list");
                    JSONArray domainlist = new JSONArray();
                    // reject UEM servers whose build is too old
                    if (domainJSON.has("server_data")) {
                        JSONObject buildArray = domainJSON.getJSONObject("server_data");
                        String build_no = buildArray.get("build_no").toString();
                        int compatablity = Integer.parseInt(build_no);
                        if (compatablity < 100371) {
                            domainlist.put("incompatible");
                            status.put("serverStatus", domainlist);
                            response.setContentType("application/json");
                            response.setCharacterEncoding("UTF-8");
                            response.setHeader("Content-disposition", "attachment; filename=incompatibleServerStatusDCServerSettings.json");
                            response.getWriter().println(status);
                            return null;
                        }
                    }
                    //domainList will be JSONArray for domain_list: ["AD", "Local Authentication"]
                    //domainList will be String for domain_list: "Local Authentication"
                    if (domainObj instanceof JSONArray) {
                        JSONArray domainList = responseArray.getJSONArray("domain_list");
                        for (int i = 0; i < domainList.length(); i++) {
                            domainlist.put(domainList.getString(i));
                        }
                    }
                    domainlist.put("Local Authentication");

                    status.put("serverStatus", domainlist);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=ServerStatusDCServerSettings_CustomTrustStore.json");
                    // isCustomTrustStore is reported to the client only when the flag is on and a
                    // store is configured for the "DCAPIChannel-temp" module.
                    if (isCustomTrustStore) {
                        if (PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel-temp")) {
                            status.put("isCustomTrustStore", "true");
                        }
                    }
                    response.getWriter().println(status);
                    return null;

                } catch (SSLHandshakeException sslEx) {
                    if (sslEx.getMessage().contains("PKIX path building failed")) {
                        JSONArray domainlist = new JSONArray();
                        domainlist.put("pkixpatherror");
                        status.put("serverStatus", domainlist);
                    } else {
                        JSONArray domainlist = new JSONArray();
                        domainlist.put("sslhandshake");
                        status.put("serverStatus", domainlist);
                    }
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=sslhandshakeServerStatusDCServerSettings.json");
                    response.getWriter().println(status);
                } catch (ConnectException e) {
                    JSONArray domainlist = new JSONArray();
                    domainlist.put("notreachable");
                    status.put("serverStatus", domainlist);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=server_not_reachable_in_DCServerSettings.json");
                    response.getWriter().println(status);
                } catch (Exception e) {
                    JSONArray domainlist = new JSONArray();
                    if (FIPSUtil.isFIPSModeEnabled()) {
                        PKIXPathUtil.ErrorCode errorCode = PKIXPathUtil.getInstance().checkForSSLHandshakeExceptionInFIPSMode(e);
                        if (errorCode.equals(PKIXPathUtil.ErrorCode.PKIX_FAILED)) {
                            domainlist.put("pkixpatherror");
                        } else if (!PKIXPathUtil.ErrorCode.UNKNOWN_ERROR.equals(errorCode)) {
                                domainlist.put("sslhandshake");
                        }
                    }
                    if (domainlist.isEmpty()) {
                        domainlist.put("commonerror");
                        response.setHeader("Content-disposition", "attachment; filename=common_error_in_DCServerSettings.json");
                    } else {
                        response.setHeader("Content-disposition", "attachment; filename=sslhandshakeServerStatusDCServerSettings.json");
                    }
                    status.put("serverStatus", domainlist);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.getWriter().println(status);
                } finally {
                    if (isCustomTrustStore) {
                        if (PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel-generateAPI")) {
                            PKIXPathUtil.getInstance().removeCustomTrustStore("DCAPIChannel-generateAPI", paramMap);
                        }
                    }
                    response.getWriter().close();
                }
            } else if (operation != null && operation.equalsIgnoreCase("otpValidator")) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    return mapping.findForward("AuthError");
                }
                JSONObject statusJson = new JSONObject();
                boolean isCustomTrustStore = false;

                if (request.getParameter("isCustomTrustStore") != null) {
                    isCustomTrustStore = Boolean.parseBoolean(request.getParameter("isCustomTrustStore"));
                }
                try {
                    String host = SecurityUtil.getInstance().removeURLCharacters(request.getParameter("server"));
                    String port = SecurityUtil.getInstance().removeURLCharacters(request.getParameter("port"));
                    String proto = SecurityUtil.getInstance().removeURLCharacters(request.getParameter("protocol"));
                    StringBuffer url = new StringBuffer();

                    String customTrustStoreModuleName = "DCAPIChannel-generateAPI";
                    // Uses the same trust-store choice as getDomain: the live "DCAPIChannel" store
                    // when the target matches the saved integration, otherwise the temporary
                    // "DCAPIChannel-generateAPI" store.
                    if (!isCustomTrustStore && DCCommonUtil.getInstance().isSameUEMConfiguration(proto, host, port)) {
                        customTrustStoreModuleName = "DCAPIChannel";
                        isCustomTrustStore = true;
                    }
                    if(proto != null && host != null && !proto.equals("") && !host.equals("")){
                        url = url.append(proto);
                        url = url.append("://");
                        url = url.append(host);
                    }
                    if(port != null && !port.equals("")){
                        url = url.append(":");
                        url = url.append(Long.parseLong(port));
                    }
                    String userOtp = request.getParameter("userOtp");
                    String uid = SecurityUtil.getInstance().removeURLCharacters(request.getParameter("uid"));
                    // The uid goes into the query string after removeURLCharacters; the OTP itself
                    // is sent in the JSON body.
                    String servletURL = "/api/" + DCAPIChannel.desktopCentralAPIVersion + "/desktop/Authentication/OTPValidate?uid=" + uid + "&rememberme_enabled=false&fromSDPAPI=true";
                    url.toString();
                    Properties prop = new Properties();
                    prop.put("protocol", proto);
                    prop.put("hostName", host);
                    prop.put("port", port);
                    prop.put("servlet", servletURL);

                    JSONObject requestBody = new JSONObject().put("otp", userOtp);

                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
                    headers.put("Content-Type", "application/json");
                    JSONObject responsefromDC = DCAPIChannel.getInstance().sendAPICallForGenerateAPI(prop, requestBody.toString(), headers, customTrustStoreModuleName, isCustomTrustStore);
                    LOGGER.log(Level.FINE, "response from DC received");
                    String status = responsefromDC.getString("status");
                    if (status.equalsIgnoreCase("success")) {
                        JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                        JSONObject authJSON = responseJSON.getJSONObject("authentication");
                        JSONObject dcAPIResponse = authJSON.getJSONObject("auth_data");
                        // An empty auth_data object writes nothing. The finally block then closes
                        // the writer, so the client receives an empty body.
                        if (dcAPIResponse.length() > 0) {
                            String dcAuthToken = dcAPIResponse.getString("auth_token");
                            int buildNumber = DCAPIChannel.getInstance().getDCBuildNumberUsingAPI(dcAuthToken, prop, customTrustStoreModuleName, isCustomTrustStore);
                            // The build threshold matches getDomain's: 100371 and above may hand
                            // out a key, and 100370 or below is reported as incompatible.
                            if (buildNumber > 100370) {
                                JSONObject responseArray = authJSON.getJSONObject("sdpAPIKey");
                                String authTokenResult = responseArray.getString("sdpResult");
                                // sdpResult other than "success" (any case), or an absent key
                                // field, becomes "adminerror" in place of the key.
                                if (authTokenResult != null && authTokenResult.equalsIgnoreCase("success")) {
                                    String apiKey = responseArray.getString("sdpAPIKey");
                                    statusJson.put("apikey", apiKey);
                                } else {
                                    statusJson.put("apikey", "adminerror");
                                }
                                response.setContentType("application/json");
                                response.setCharacterEncoding("UTF-8");
                                response.setHeader("Content-disposition", "attachment; filename=APIResponseDCServerSettings.json");
                                response.getWriter().println(statusJson);
                            } else {
                                statusJson.put("apikey", "incompatible");
                                response.setContentType("application/json");
                                response.setCharacterEncoding("UTF-8");
                                response.setHeader("Content-disposition", "attachment; filename=incompatible_APIResponse_DCServerSettings.json");
                                response.getWriter().println(statusJson);
                            }
                        }
                    } else {
                        // Any status other than success is reported as "error", together with the
                        // remote error_description; a missing description throws and ends in the
                        // generic catch.
                        statusJson.put("apikey", "error");
                        String errorDesc = responsefromDC.getString("error_description");
                        statusJson.put("errordesc", errorDesc);
                        response.setContentType("application/json");
                        response.setCharacterEncoding("UTF-8");
                        response.setHeader("Content-disposition", "attachment; filename=APIResponseDCServerSettings.json");
                        response.getWriter().println(statusJson);
                    }
                } catch (SSLHandshakeException sslEx) {
                    if (sslEx.getMessage().contains("PKIX path building failed")) {
                        statusJson.put("apikey", "pkixpatherror");
                    } else {
                        statusJson.put("apikey", "sslhandshake");
                        response.setContentType("application/json");
                        response.setCharacterEncoding("UTF-8");
                        response.setHeader("Content-disposition", "attachment; filename=sslhandshakeDCServerSettings.json");
                        response.getWriter().println(statusJson);
                    }
                    return null;
                } catch (ConnectException e) {
                    statusJson.put("apikey", "notreachable");
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=ConnectExceptionDCServerSettings.json");
                    response.getWriter().println(statusJson);
                    return null;
                } catch (Exception e) {
                    boolean isCommonError = true;
                    if (FIPSUtil.isFIPSModeEnabled()) {
                        PKIXPathUtil.ErrorCode errorCode = PKIXPathUtil.getInstance().checkForSSLHandshakeExceptionInFIPSMode(e);
                        if (PKIXPathUtil.ErrorCode.PKIX_FAILED.equals(errorCode)) {
                            statusJson.put("apikey", "pkixpatherror");
                            isCommonError = false;
                        } else if (!PKIXPathUtil.ErrorCode.UNKNOWN_ERROR.equals(errorCode)) {
                            statusJson.put("apikey", "sslhandshake");
                            response.setContentType("application/json");
                            response.setCharacterEncoding("UTF-8");
                            response.setHeader("Content-disposition", "attachment; filename=sslhandshakeDCServerSettings.json");
                            response.getWriter().println(statusJson);
                            isCommonError = false;
                        }
                    }
                    if (isCommonError) {
                        statusJson.put("apikey", "commonerror");
                        response.setContentType("application/json");
                        response.setCharacterEncoding("UTF-8");
                        response.setHeader("Content-disposition", "attachment; filename=commonerrorDCServerSettings.json");
                        response.getWriter().println(statusJson);
                    }
                    return null;
                } finally {
                    if (isCustomTrustStore) {
                        if (PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel-generateAPI")) {
                            PKIXPathUtil.getInstance().removeCustomTrustStore("DCAPIChannel-generateAPI", paramMap);
                        }
                    }
                    response.getWriter().close();
                }
                return null;
            } else if (operation != null && operation.equalsIgnoreCase("generateApiKey")) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    return mapping.findForward("AuthError");
                }

                boolean isCustomTrustStore = false;
                if (request.getParameter("isCustomTrustStore") != null) {
                    isCustomTrustStore = Boolean.parseBoolean(request.getParameter("isCustomTrustStore"));
                }
                JSONObject statusJson = new JSONObject();
                try {
                    String userName = request.getParameter("userName");
                    String password = request.getParameter("password");
                    // The password arrives RSA-encrypted from the client. It is decrypted here and
                    // then Base64-encoded from its UTF-8 bytes, the form in which the remote body
                    // carries it.
                    password = SecurityUtil.getInstance().decryptDataWithRSA(password);
                    password = Base64.getEncoder().encodeToString(password.getBytes("UTF-8"));
                    String domainname = SecurityUtil.getInstance().removeURLCharacters(request.getParameter("domainname"));

                    // The domain name "Local Authentication" (any case) selects local
                    // authentication. Any other name selects AD authentication and is also
                    // appended below as the domainName query parameter.
                    String domaintype = "local_authentication";
                    if (domainname.equalsIgnoreCase("Local Authentication")) {
                        domaintype = "local_authentication";
                    } else {
                        domaintype = "ad_authentication";
                    }

                    String host = SecurityUtil.getInstance().removeURLCharacters(request.getParameter("server"));
                    String port = SecurityUtil.getInstance().removeURLCharacters(request.getParameter("port"));
                    String proto = SecurityUtil.getInstance().removeURLCharacters(request.getParameter("protocol"));
                    StringBuffer url = new StringBuffer();

                    String customTrustStoreModuleName = "DCAPIChannel-generateAPI";
                    if (!isCustomTrustStore && DCCommonUtil.getInstance().isSameUEMConfiguration(proto, host, port)) {
                        customTrustStoreModuleName = "DCAPIChannel";
                        isCustomTrustStore = true;
                    }
                    if(proto != null && host != null && !proto.equals("") && !host.equals("")){
                        url = url.append(proto);
                        url = url.append("://");
                        url = url.append(host);
                    }
                    if(port != null && !port.equals("")){
                        url = url.append(":");
                        url = url.append(Long.parseLong(port));
                    }
                    // This path uses the fixed 1.4 API version, unlike the discovery and OTP
                    // paths, which take the version from DCAPIChannel.
                    String servletURL = "/api/1.4/desktop/Authentication?fromSDPAPI=true";
                    if (!domainname.equalsIgnoreCase("Local Authentication")) {
                        servletURL += "&domainName=" + domainname;
                    }
                    url.append(servletURL);
                    url.toString();

                    Properties prop = new Properties();
                    prop.put("protocol", proto);
                    prop.put("hostName", host);
                    prop.put("port", port);
                    prop.put("servlet", servletURL);

                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
                    headers.put("Content-Type", "application/json");
                    // This header is set early. Every reply written later in this branch sets its
                    // own Content-disposition, which overrides it.
                    response.setHeader("Content-disposition", "attachment; filename=getAll.json");

                    JSONObject requestBody = new JSONObject();
                    requestBody.put("username", userName);
                    requestBody.put("password", password);
                    // Both possible auth types contain only letters and an underscore, so
                    // URL-encoding leaves them unchanged.
                    requestBody.put("auth_type", URLEncoder.encode(domaintype, "UTF-8"));

                    JSONObject responsefromDC = DCAPIChannel.getInstance().sendAPICallForGenerateAPI(prop, requestBody.toString(), headers, customTrustStoreModuleName, isCustomTrustStore);
                    String status = responsefromDC.getString("status");
                    if (status.equalsIgnoreCase("success")) {
                        JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                        JSONObject authJSON = responseJSON.getJSONObject("authentication");
                        // When two-factor login is on, no key is issued yet. The reply carries
                        // "twofactor" plus unique_userID as uid, which the otpValidator branch
                        // expects as its uid parameter, and the remote message text.
                        JSONObject twoFactorAuth = authJSON.getJSONObject("two_factor_data");
                        String twoFactorEnabled = twoFactorAuth.get("is_TwoFactor_Enabled").toString();
                        if (twoFactorEnabled != null && twoFactorEnabled.equalsIgnoreCase("true")) {
                            statusJson.put("apikey", "twofactor");
                            String uid = twoFactorAuth.get("unique_userID").toString();
                            String message = twoFactorAuth.getString("message");
                            statusJson.put("uid", uid);
                            statusJson.put("message", message);
                            response.setContentType("application/json");
                            response.setCharacterEncoding("UTF-8");
                            response.setHeader("Content-disposition", "attachment; filename=APIResponseDCServerSettings.json");
                            response.getWriter().println(statusJson);
                        } else {
                            JSONObject dcAPIResponse = authJSON.getJSONObject("auth_data");
                            if (dcAPIResponse.length() > 0) {
                                String dcAuthToken = dcAPIResponse.getString("auth_token");
                                // The auth token is used only to read the remote build number; the
                                // key itself comes from the sdpAPIKey object in the same
                                // authentication reply.
                                int buildNumber = DCAPIChannel.getInstance().getDCBuildNumberUsingAPI(dcAuthToken, prop, customTrustStoreModuleName, isCustomTrustStore);
                                if (buildNumber > 100370) {
                                    JSONObject responseArray = authJSON.getJSONObject("sdpAPIKey");
                                    String authTokenResult = responseArray.getString("sdpResult");
                                    if (authTokenResult != null && authTokenResult.equalsIgnoreCase("success")) {
                                        String apiKey = responseArray.getString("sdpAPIKey");
                                        statusJson.put("apikey", apiKey);
                                    } else {
                                        statusJson.put("apikey", "adminerror");
                                    }
                                    response.setContentType("application/json");
                                    response.setCharacterEncoding("UTF-8");
                                    response.setHeader("Content-disposition", "attachment; filename=APIResponseDCServerSettings.json");
                                    response.getWriter().println(statusJson);
                                } else {
                                    statusJson.put("apikey", "incompatible");
                                    response.setContentType("application/json");
                                    response.setCharacterEncoding("UTF-8");
                                    response.setHeader("Content-disposition", "attachment; filename=APIResponseDCServerSettings.json");
                                    response.getWriter().println(statusJson);
                                }
                            }
                        }
                    } else {
                        // Remote error code "10001" is reported as "error" and any other code as
                        // "commonerror"; a reply without error_code throws and ends in the generic
                        // catch.
                        String errorCode = responsefromDC.get("error_code").toString();
                        if (errorCode != null && errorCode.equalsIgnoreCase("10001")) {
                            statusJson.put("apikey", "error");
                        } else {
                            statusJson.put("apikey", "commonerror");
                        }
                        response.setContentType("application/json");
                        response.setCharacterEncoding("UTF-8");
                        response.setHeader("Content-disposition", "attachment; filename=commonerrorDCServerSettings.json");
                        response.getWriter().println(statusJson);
                    }
                } catch (SSLHandshakeException sslEx) {
                    if (sslEx.getMessage().contains("PKIX path building failed")) {
                        statusJson.put("apikey", "pkixpatherror");
                    } else {
                        statusJson.put("apikey", "sslhandshake");
                        response.setContentType("application/json");
                        response.setCharacterEncoding("UTF-8");
                        response.setHeader("Content-disposition", "attachment; filename=sslhandshakeDCServerSettings.json");
                        response.getWriter().println(statusJson);
                    }
                    return null;
                } catch (ConnectException e) {
                    statusJson.put("apikey", "notreachable");
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=ConnectException_DCServerSettings.json");
                    response.getWriter().println(statusJson);
                    return null;
                } catch (Exception e) {
                    boolean isCommonError = true;
                    if (FIPSUtil.isFIPSModeEnabled()) {
                        PKIXPathUtil.ErrorCode errorCode = PKIXPathUtil.getInstance().checkForSSLHandshakeExceptionInFIPSMode(e);
                        if (PKIXPathUtil.ErrorCode.PKIX_FAILED.equals(errorCode)) {
                            statusJson.put("apikey", "pkixpatherror");
                            isCommonError = false;
                        } else if (!PKIXPathUtil.ErrorCode.UNKNOWN_ERROR.equals(errorCode)) {
                            statusJson.put("apikey", "sslhandshake");
                            response.setContentType("application/json");
                            response.setCharacterEncoding("UTF-8");
                            response.setHeader("Content-disposition", "attachment; filename=sslhandshakeDCServerSettings.json");
                            response.getWriter().println(statusJson);
                            isCommonError = false;
                        }
                    }
                    if (isCommonError) {
                        statusJson.put("apikey", "commonerror");
                        response.setContentType("application/json");
                        response.setCharacterEncoding("UTF-8");
                        response.setHeader("Content-disposition", "attachment; filename=APIResponse_DCServerSettings.json");
                        response.getWriter().println(statusJson);
                    }
                    return null;
                } finally {
                    if (PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel-generateAPI")) {
                        PKIXPathUtil.getInstance().removeCustomTrustStore("DCAPIChannel-generateAPI", paramMap);
                    }
                    response.getWriter().close();
                }
                return null;
            } else if (operation != null && operation.equalsIgnoreCase("fillWorkStationList")) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    return mapping.findForward("AuthError");
                }

                String licenseType = ServiceDeskUtil.getInstance().getLicenseType();
                String searchString = SecurityUtil.getInstance().removeURLCharacters(request.getParameter("searchString"));
                JSONObject status = new JSONObject();
                if (licenseType != null && licenseType.equalsIgnoreCase("Standard")) {

                    // The cleaned search text goes straight into the query string, together with
                    // the fixed platform filter value 1.
                    String servletURL = "/api/" + DCAPIChannel.desktopCentralAPIVersion + "/som/computers?platformfilter=1&searchcomputerfilter=" + searchString;
                    JSONObject responsefromDC = DCAPIChannel.getInstance().commonAPICallDesktopCentral(servletURL, true, null);
                    JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                    JSONArray responseArray = responseJSON.getJSONArray("computers");
                    JSONObject workstationJson = new JSONObject();
                    for (int i = 0; i < responseArray.length(); i++) {
                        JSONObject objects = responseArray.getJSONObject(i);
                        HashMap<String, String> workstationmap = new HashMap<>();
                        String computerName = objects.getString("fqdn_name");
                        String resourceid = objects.get("resource_id").toString();
                        // Computers whose fqdn_name is "--" are left out. The others are keyed by
                        // resource_id as {"WorkstationName": name}; for example, resource 301 with
                        // name "pc1" becomes "301": {"WorkstationName": "pc1"}.
                        if (!computerName.equalsIgnoreCase("--")) {
                            workstationmap.put("WorkstationName", computerName);
                            workstationJson.put(resourceid, workstationmap);
                        }
                    }
                    status.put("workstationlist", workstationJson);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=workstationlist_DCServerSettings.json");
                    response.getWriter().println(status);
                    response.getWriter().close();
                }
                return null;
            } else if (operation != null && operation.equalsIgnoreCase("filluserList")) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    return mapping.findForward("AuthError");
                }
                JSONObject status = new JSONObject();
                String searchString = request.getParameter("searchString");

                SelectQueryImpl userQuery = new SelectQueryImpl(new Table("AaaLogin"));
                userQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                Criteria domainCrit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", QueryConstants.NOT_EQUAL);
                Criteria searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), searchString, QueryConstants.CONTAINS, false);
                domainCrit = domainCrit.and(searchCrit);
                userQuery.setCriteria(domainCrit);
                userQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "DOMAINNAME"), true));
                DataObject userDO = DataAccessUtil.getInstance().get(userQuery);
                Iterator userIter = userDO.getRows("AaaLogin");
                JSONObject userNameJson = new JSONObject();
                while (userIter.hasNext()) {
                    Row userNameRow = (Row) userIter.next();
                    HashMap<String, String> usernameMap = new HashMap<>();
                    String userName = (String) userNameRow.get("NAME");
                    Long userID = (Long) userNameRow.get("LOGIN_ID");
                    usernameMap.put("userName", userName);
                    // Each user is keyed by LOGIN_ID as {"userName": name}; a login ID of 5 gives
                    // "5": {"userName": ...}.
                    userNameJson.put(String.valueOf(userID), usernameMap);
                }
                status.put("usernamelist", userNameJson);
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                response.setHeader("Content-disposition", "attachment; filename=filluserList.json");
                response.getWriter().println(status);
                response.getWriter().close();
                return null;
            } else if (operation != null && operation.equalsIgnoreCase("FetchSoftware")) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    return mapping.findForward("AuthError");
                }
                try {
                    Hashtable softwares = DCAPIChannel.getInstance().getSoftwaresFromDC();
                    SoftwareUtil.getInstance().updateDCSoftwareInfo(softwares);

                    Hashtable scripts = DCAPIChannel.getInstance().getScriptsFromDC();
                    ScanUtil.getInstance().updateDCScriptsInfo(scripts);
                    // The content type is text/plain, but the body uses the same XML-style Result
                    // tags as the other text replies.
                    response.setContentType("text/plain");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print("<Result>Success</Result>");
                    out.close();
                    return null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    response.setContentType("text/plain");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print("<Result>Failure</Result>");
                    out.close();
                    return null;
                }
            } else {
                // Default view: the stored connection details are copied into the form for
                // display. Without a stored configuration the form keeps whatever values it came
                // with.
                JSONObject configObj = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
                if (configObj != null) {
                    settingsForm.setServerName(configObj.getString("server"));
                    // The port is read with get(...).toString(), so it works whether the
                    // configuration stores it as a number or as a string.
                    settingsForm.setServerPort(configObj.get("port").toString());
                    // An empty protocol falls back to http.
                    if (configObj.getString("protocol") != null && !configObj.getString("protocol").equals("")) {
                        settingsForm.setServerProtocol(configObj.getString("protocol"));
                    } else {
                        settingsForm.setServerProtocol("http");
                    }
                    String isShowDCMenu = (IntegrationUtil.getInstance().isServiceEnabled("UEM Products")) ? "true" : "false";
                    settingsForm.setShowDCMenu(isShowDCMenu);

                    String isShowDCMDMMenu = ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL", "DC_MDM_PLUGIN_MODE");
                    settingsForm.setShowDCMDMMenu(isShowDCMDMMenu);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in DCServer settings", e);
            ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.failure"), true);
        }
        // The "null" forward is returned by the default view and by the save branch when a
        // connection field is missing, as well as after the outer catch. Branches that wrote a
        // body have already returned null.
        return mapping.findForward("null");
    }

    /**
     * Writes an XML-style Success or Failure text body. Errors are only logged and never thrown,
     * so the sync branch returns null whatever happens here.
     */
    private void sendStatusMessage(HttpServletResponse response, boolean status) {
        PrintWriter out = null;
        try {
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            out = response.getWriter();
            if (status) {
                out.print("<Result>Success</Result>");
            } else {
                out.print("<Result>Failure</Result>");
            }
            // Closing here and again in finally is harmless, because closing an already closed
            // PrintWriter has no effect; the finally close covers an exception thrown after
            // getWriter.
            out.close();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in sendStatusMessage() :", ex);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Exception in closing PrintWriter : ", exp);
            }
        }
    }

    //to disable remote control for Browser security plus and EDD
    private boolean isRemoteControlUnsupportedUEMProduct() {
        // The product name is compared exactly and case-sensitively against the two names below; a
        // null or any other name allows remote control.
        String integProdName = DCBundlingUtil.getInstance().getIntegProdName();
        return "Browser Security Plus".equals(integProdName) || "Endpoint DLP Plus".equals(integProdName);
    }
}

/*
 * Handles an HTTP action for workstation operations, chosen by the operation parameter. With a
 * dcaction parameter it checks that the caller may see the named workstation, then forwards to the
 * AssetAction view or to AuthError. For AssetAction_Post with a data JSON it checks permission
 * again, adds the MSP account details, passes the JSON to DCAPIChannel and writes the result back
 * as a JSON attachment. Any URL in that result goes through getFinalURL, which adds
 * integrationMode=true and a session ticket.
 */
package com.calvodex.servicedesk.asset.action;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DCToolsAction {

    /**
     * Returns a forward only from the dcaction branch. Every other path returns null, either after
     * writing the response itself or, for an unrecognised request, without writing anything.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, Exception {

        Logger logger = Logger.getLogger(DCToolsAction.class.getName());
        String operation = request.getParameter("operation");
        logger.log(Level.INFO, "operation : {0}", new Object[]{operation});
        // Both operations can reach the dcaction branch. If dcaction and data are both sent,
        // dcaction wins, so the data branch runs only for AssetAction_Post without dcaction.
        if (operation != null && (operation.equalsIgnoreCase("AssetAction") || operation.equalsIgnoreCase("AssetAction_Post"))) {
            String action = request.getParameter("dcaction");
            String data = request.getParameter("data");
            logger.log(Level.INFO, "action : {0}", new Object[]{action});
            if (action != null) {
                request.setAttribute("action", String.valueOf(action));

                String wsName = request.getParameter("wsName");
                Long wsId = ScanUtil.getInstance().getWorkstationId(wsName, null, false);
                SDResourceBundle bnd = new SDResourceBundle(request);
                // There are two ways to be denied, and both need Assets enabled. A known
                // workstation is denied under restricted access when the user is not allowed to
                // see it. An unknown workstation is denied whether or not access is restricted.
                // With Assets disabled, neither check runs and the forward goes ahead.
                if ((ServiceDeskUtil.getInstance().isRestrictedAccess()) && (wsId != null) && (ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))) {
                    boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId);
                    if (!isUserAllowedToViewAsset) {
                        String ErrorMsg = bnd.getString("sdp.common.userprivilege");
                        request.setAttribute("technicianAllowed", "false");
                        request.setAttribute("ErrorMsg", ErrorMsg);
                        return mapping.findForward("AuthError");
                    }
                } else if ((wsId == null) && (ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))) {
                    String ErrorMsg = bnd.getString("sdp.common.userprivilege");
                    request.setAttribute("technicianAllowed", "false");
                    request.setAttribute("ErrorMsg", ErrorMsg);
                    return mapping.findForward("AuthError");
                }

                // Reached only once the checks pass. wsName is handed back to the view as sent,
                // even when it is null.
                request.setAttribute("wsName", wsName);
                String requestId = request.getParameter("requestId");
                if (requestId != null) {
                    request.setAttribute("requestId", requestId);
                }
                return mapping.findForward("AssetAction");
            } else if (data != null && operation.equalsIgnoreCase("AssetAction_Post")) {
                try {
                    JSONObject dataJson = new JSONObject(data);
                    // optString gives an empty string for a missing key, so the emptiness test
                    // covers that case. The literal "null" test also skips the check when the
                    // value is that text.
                    String computerName = dataJson.optString("computerName");

                    SDResourceBundle bnd = new SDResourceBundle(request);
                    if (computerName != null && !computerName.isEmpty() && !"null".equals(computerName)) {
                        Long wsId = ScanUtil.getInstance().getWorkstationId(computerName, null, false);
                        String licenseType = ServiceDeskUtil.getInstance().getLicenseType();
                        // Denied if the workstation is unknown and a license type is set that is
                        // not "standard". For example, a null wsId with type "Professional" is
                        // denied, while with "standard" only the restricted-access test can deny.
                        if ((wsId == null && (licenseType != null && !licenseType.equalsIgnoreCase("standard")))
                                || ((ServiceDeskUtil.getInstance().isRestrictedAccess()) && (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) && (!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId)))) {
                            // The error body uses the same sdp_status field as a result body, so
                            // clients parse both the same way.
                            JSONObject errorJson = new JSONObject();
                            errorJson.put("sdp_status", "failed");
                            errorJson.put("errorDesc", bnd.getString("sdp.common.userprivilege"));
                            response.setContentType("application/json");
                            response.setCharacterEncoding("UTF-8");
                            response.setHeader("Content-disposition", "attachment; filename=AssetAction_Post.json");
                            response.getWriter().print(errorJson.toString());
                            response.getWriter().close();
                            return null;
                        }
                    }
                    // A missing or non-numeric accountid header makes Long.valueOf throw, and the
                    // catch below turns that into a 500 response.
                    if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                        String accountIdStr = request.getHeader("accountid");
                        Long accountId = Long.valueOf(accountIdStr);
                        String accountName = MSPFactory.getMSPDeskUtil().getAccountName(accountId);
                        dataJson.put("accountId", accountId);
                        dataJson.put("accountName", accountName);
                    }

                    // Only the data JSON is passed on; the other three constructor slots are null.
                    ExecutorData executorData = new ExecutorData(null, null, null, dataJson);
                    JSONObject resultJson = DCAPIChannel.getInstance().execute(executorData);
                    // A result counts as a link if it has rds_uri or chat_uri, or if its
                    // sdp_status contains "http". The chain below takes rds_uri first, then
                    // chat_uri, then sdp_status.
                    if (resultJson.has("rds_uri")
                            || resultJson.has("chat_uri")
                            || (resultJson.has("sdp_status") && resultJson.getString("sdp_status").contains("http"))) {
                        String url = "";
                        String urlKey = "";
                        if (resultJson.has("rds_uri")) {
                            resultJson.optString("rds_uri");
                            // Access is refused only when IS_OLD_CUSTOMER is exactly "false" and
                            // the user has neither DCAdmin nor DCGuest. rds_uri and connection_id
                            // are removed so the client gets neither, and the reply carries code
                            // 80006 in errorDesc.
                            if ("false".equals(DCBundlingUtil.getInstance().getDCParameter("IS_OLD_CUSTOMER")) && !ServiceDeskUtil.getInstance().isUserContainsRole("DCAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("DCGuest")) {
                                resultJson.put("sdp_status", "failed");
                                resultJson.put("errorDesc", "80006");
                                resultJson.remove("rds_uri");
                                resultJson.remove("connection_id");
                                response.setContentType("application/json");
                                response.setCharacterEncoding("UTF-8");
                                response.setHeader("Content-disposition", "attachment; filename=AssetAction_Post.json");
                                response.getWriter().print(resultJson.toString());
                                response.getWriter().close();
                                return null;
                            }
                            urlKey = "rds_uri";
                        } else if (resultJson.has("chat_uri")) {
                            urlKey = "chat_uri";
                        } else {
                            urlKey = "sdp_status";
                        }
                        url = resultJson.getString(urlKey);
                        // getSession() creates a session if none exists, so a ticket can always be
                        // tied to a session id.
                        String sessionID = request.getSession().getId();
                        if (resultJson.has("WorkLogUrl")) {
                            String workLogUrl = resultJson.getString("WorkLogUrl");
                            // WorkLogUrl gets the same rewriting as the main URL, and with the
                            // same session.
                            workLogUrl = getFinalURL(null, workLogUrl, sessionID);
                            resultJson.put("WorkLogUrl", workLogUrl);
                        }
                        // dcServerURL is null here, so the URL is not given a server prefix.
                        url = getFinalURL(null, url, sessionID);
                        resultJson.put(urlKey, url);
                    }

                    // Writes the result whether or not a URL in it was rewritten.
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=AssetAction_Post.json");
                    response.getWriter().print(resultJson.toString());
                    response.getWriter().close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while getting URL from DCIntegration : ", e);
                    // After the writer has been printed to and closed the response may already be
                    // committed, and then its status can no longer be changed.
                    if (!response.isCommitted()) {
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    }
                }
                return null;
            }
        }
        // Reached for an unknown or missing operation, or for AssetAction without dcaction.
        return null;
    }

    // Adds integrationMode and the session ticket to the URL, keeping any fragment after '#'
    public String getFinalURL(String dcServerURL, String url, String sessionID) throws Exception {
        // The split uses a limit of 2, so any later '#' stays in the fragment. The ticket is added
        // before the fragment is re-attached, so it ends up in the query string and not after '#'.
        // For example, "a/b?x=1#tab" becomes "a/b?x=1&integrationMode=true", plus the ticket, plus
        // "#tab".
        String feature = null;
        if (url.contains("#")) {
            String[] dcurl = url.split("#", 2);
            String ampOrQues = dcurl[0].contains("?") ? "&" : "?";
            dcurl[0] = dcServerURL != null ? dcServerURL + "/" + dcurl[0] + ampOrQues + "integrationMode=true" : dcurl[0] + ampOrQues + "integrationMode=true";
            dcurl[0] = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(dcurl[0], sessionID);
            feature = dcurl[0] + "#" + dcurl[1];
        } else {
            String ampOrQues = url.contains("?") ? "&" : "?";
            feature = dcServerURL != null ? dcServerURL + "/" + url + ampOrQues + "integrationMode=true" : url + ampOrQues + "integrationMode=true";
            feature = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(feature, sessionID);
        }
        return feature;
    }
}

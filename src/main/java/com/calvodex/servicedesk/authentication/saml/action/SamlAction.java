/*
 * Serves the admin requests for SAML single sign-on configuration, dispatched first on the HTTP
 * method and then on the "method" request parameter. POST can add an identity provider, generate
 * the service-provider certificate, enable or disable SAML, and update the ACS URL. GET can
 * download the certificate, read the settings or list the change history. The work is done by the
 * SDPSamlUtil singleton, and results go back through writeResponse, mostly as JSON objects with
 * "status" and "message". execute returns null on every path, so the framework never forwards
 * anywhere.
 */
package com.calvodex.servicedesk.authentication.saml.action;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SamlAction {
    private static Logger logger = Logger.getLogger(SamlAction.class.getName());
    private static final String SAMLENTITY = "saml_auth";

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "SamlAction invoked");
        SDResourceBundle bnd = new SDResourceBundle(request);
        String requestMethod = request.getMethod();
        // Without an MSP license, any user lacking SDOrgAdmin is refused. With an MSP license, the
        // user needs both SDAdmin and SDOrgAdmin. For example, an MSP user holding only SDOrgAdmin
        // makes the first clause true and gets a 403.
        if((ServiceDeskUtil.isMSPLicense() && !request.isUserInRole("SDAdmin")) || !request.isUserInRole("SDOrgAdmin")){
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "UNAUTHORISED");
            request.setAttribute("ErrorMsg", bnd.getString("sdp.common.header.autherror"));
            return null;
        }
        if ("POST".equalsIgnoreCase(requestMethod)) {
            // On success this method writes nothing: the response is passed to addIdP. Only
            // failures are answered here.
            if ("addIDP".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - addIdPDetails");
                JSONObject idp = new JSONObject();
                try{
                    SDPSamlUtil.getInstance().addIdP(request,response);
                }catch(Exception ex){
                    idp.put("status", "failure");
                    // A ServiceDeskException message is shown as it is. Any other exception gets a
                    // generic localized text that points the user to the logs.
                    if(ex instanceof ServiceDeskException){
                        idp.put("message",ex.getMessage());
                    }else{
                        idp.put("message", bnd.getString("saml.idp.update.failure") + ". " + bnd.getString("common.referlogs"));
                    }
                    logger.log(Level.SEVERE, "Exception in addIDPDetails() method while trying to add/update idp", ex);
                    writeResponse(response, idp);
                }

            } else if ("generateCertificate".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SAMLAction - generateCertificate");
                JSONObject certi = new JSONObject();
                // With a null argument the check returns a string that is parsed as a boolean.
                // "true" (case ignored) means a certificate already exists, and generation is
                // refused. Any other value lets generation go ahead.
                if (Boolean.parseBoolean(SDPSamlUtil.getInstance().checkForCertificateExists(null))) {
                    certi.put("status", "failure");
                    certi.put("message", bnd.getString("saml.certificate.duplicate"));
                } else {
                    try {
                        // The id is read before the certificate is generated, so a failure here
                        // generates nothing. The id is then used to build the service-provider
                        // properties returned with the success result.
                        Long id = SDPSamlUtil.getInstance().getIdFromRequest(request);
                        SDPSamlUtil.getInstance().generateCertificate();
                        certi.put("status", "success");
                        certi.put("message", bnd.getString("saml.certificate.success"));
                        certi.put("samlsp", SDPSamlUtil.getInstance().getSPProperties(bnd,id));
                    } catch (Exception e) {
                        if(e instanceof  ServiceDeskException){
                            certi.put("message",e.getMessage());
                        }else{
                            certi.put("message", bnd.getString("saml.certificate.failure") + ". " + bnd.getString("common.referlogs"));
                        }
                        certi.put("status", "failure");
                        logger.log(Level.SEVERE, "Exception in generateCertificate() method while trying to generate certificate", e);
                    }
                }
                // A single write covers the duplicate, success and failure outcomes.
                writeResponse(response, certi);
            } else if ("setSamlStatus".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - setSamlStatus");
                String toEnable = request.getParameter("status");
                // Only the exact value "enable" turns SAML on. Any other value, including a
                // missing parameter, goes to disableSaml.
                boolean enableSaml = "enable".equals(toEnable);
                JSONObject status = new JSONObject();
                if (enableSaml) {
                    SDPSamlUtil.getInstance().enableSaml(request, status);
                } else {
                    SDPSamlUtil.getInstance().disableSaml(request, status);
                }
                // The messages are read after the enable or disable call and are added only when
                // the object is non-empty.
                JSONObject infoMessages = SDPSamlUtil.getInstance().getInfoWarningMessages();
                if (infoMessages.length() > 0) {
                    status.put("infoMessages", infoMessages);
                }
                writeResponse(response, status);
                logger.log(Level.INFO, "status of setsamlstatus :: {0}", status);
            } else if ("setAcsUrl".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - setAcsUrl");
                String acsUrl = request.getParameter("acs_url");
                try {
                    // The early return in the catch keeps the success JSON from also being
                    // written. An SDPAPIException message reaches the user; any other exception
                    // gets a generic internal-error text.
                    SDPSamlUtil.getInstance().updateAcsUrl(acsUrl);
                } catch (Exception e) {
                    JSONObject status = new JSONObject();
                    status.put("status", "failure");
                    status.put("message", e instanceof SDPAPIException ? e.getMessage() : bnd.getString("sdp.api.internalerror"));
                    writeResponse(response, status);
                    logger.log(Level.SEVERE, "Exception in setAcsUrl() method while trying to update acs url", e);
                    return null;
                }
                JSONObject resultJson = new JSONObject();
                resultJson.put("status", "success");
                resultJson.put("message", bnd.getString("sdp.admin.common.updatedsuccessfully"));
                // Unlike the certificate branch, the service-provider properties are fetched here
                // without an id.
                resultJson.put("samlsp", SDPSamlUtil.getInstance().getSPProperties(bnd));
                writeResponse(response, resultJson);
                logger.log(Level.INFO, "status of setAcsUrl :: {0}", resultJson);
            } else {
                JSONObject status = new JSONObject();
                status.put("status", "failure");
                status.put("message", bnd.getString("sdp.api.errormessage.operation.notsupported"));
                writeResponse(response, status);
            }
        }
        else if ("GET".equalsIgnoreCase(requestMethod)) {
            if ("getCertificate".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - getCertificate");
                // With this argument the call returns the certificate text. A non-empty result is
                // sent as a file download, and an empty one produces a plain-text "none" message.
                String getCertificateContent = SDPSamlUtil.getInstance().checkForCertificateExists("getCertificateContent");
                if (!"".equals(getCertificateContent)) {
                    // The download is recorded with the user, client IP and request path. The size
                    // given is the string's character count.
                    SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), "saml sp certificate", (long) getCertificateContent.length(), "SAMLSP.CERTIFICATE", ServiceDeskUtil.getInstance().getUserId(), "saml", SDPAPIUtil.getClientIP(request), false);
                    // The headers are set before the output stream is opened and written, since
                    // later header changes would be ignored once the body is committed.
                    response.setHeader("Content-Disposition", "attachment; filename=sdp_public.cer");
                    OutputStream os = response.getOutputStream();
                    os.write(getCertificateContent.getBytes(StandardCharsets.UTF_8));
                    os.close();
                } else {
                    writeResponse(response, bnd.getString("saml.certificate.none"));
                }
            } else if ("samlSettings".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - samlSettings");
                try {
                    // The id comes from spId when present, otherwise from the primary IdP. A
                    // non-numeric spId throws NumberFormatException, which the catch only logs, so
                    // the client gets no body.
                    long spId = 0L;
                    if (request.getParameter("spId") != null) {
                        spId = Long.valueOf(request.getParameter("spId"));
                    } else {
                        spId = SDPSamlUtil.getPrimaryIdpId();
                    }
                    JSONObject samlObj = SDPSamlUtil.getInstance().getSamlProperties(spId, bnd);
                    writeResponse(response, samlObj);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception occured while getting saml settings", ex);
                }
            } else if ("getHistory".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - getHistory");
                String sort_order=request.getParameter("sort_order");
                // sort_order is passed through unchecked and is null when the parameter is absent.
                JSONObject historyJSON = SDPSamlUtil.getInstance().getHistoryForModule(SAMLENTITY, sort_order);
                writeResponse(response, historyJSON);
            } else {
                JSONObject status = new JSONObject();
                status.put("status", "failure");
                status.put("message", bnd.getString("sdp.api.errormessage.operation.notsupported"));
                writeResponse(response, status);
            }
        }
        return null;
    }

    /**
     * A JSONObject is sent as application/json with an attachment header. Anything else is sent as
     * text/plain, with print writing its string form. Failures are logged and not rethrown, so
     * callers cannot tell that the write failed.
     */
    public static void writeResponse(HttpServletResponse response, Object status) {
        try {
            if (status instanceof JSONObject) {
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=response.txt");
            } else {
                response.setContentType("text/plain");
            }
            // The encoding is set before getWriter is called. An encoding set after the writer is
            // obtained has no effect on it.
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.print(status);
            // Closing the writer commits the response, so nothing more can be written after this
            // call.
            out.close();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while writing response", ex);
        }
    }
}

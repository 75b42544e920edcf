/*
 * Static helpers for the SAML and OAuth sign-in flows: flag checks over LoginConfig decide which
 * sign-in options apply, account lookups fetch a user with login and account rows by email or
 * login name, and writer methods send results to the browser as JSON, a hidden HTML div, a popup
 * postMessage or a mobile redirect. Failure answers are built through getV3JsonAndStatus so the
 * JSON response and the mobile redirect carry the same envelope.
 */
package com.calvodex.servicedesk.utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.security.XSSEncoder;

/**
 * Login helpers shared by the SAML and OAuth sign-in flows: which sign-in modes are on (LoginConfig),
 * the account of a user, and the answers written back to the browser.
 */
public class AuthenticationUtil {

    public static boolean isOAuthSsoEnabled() throws Exception {
        // Boolean.TRUE.equals treats a null setting as off.
        return Boolean.TRUE.equals(LoginConfigUtil.getLoginConfigBoolean("OAUTH_SSO", "ENABLED", Boolean.FALSE));
    }

    private static boolean isSamlEnabled() throws Exception {
        return Boolean.TRUE.equals(LoginConfigUtil.getLoginConfigBoolean("SAML", "ENABLED", Boolean.FALSE));
    }

    public static boolean isOAuthSsoAllowed() throws Exception {
        return !com.calvodex.servicedesk.authentication.oauthsso.OAuthSsoUtil.getLoginFeatures().isEmpty();
    }

    public static boolean isOnlyOAuthEnabled() throws Exception {
        // Exactly one mode must be on; with both or neither on, this and isOnlySamlEnabled both
        // return false.
        return isOAuthSsoEnabled() && !isSamlEnabled();
    }

    public static boolean isOnlySamlEnabled() throws Exception {
        return isSamlEnabled() && !isOAuthSsoEnabled();
    }

    public static boolean canCollapseLoginForm() throws Exception {
        return Boolean.TRUE.equals(LoginConfigUtil.getLoginConfigBoolean("OAUTH_SSO", "COLLAPSE_LOGIN_FORM", Boolean.FALSE));
    }

    public static boolean isRequestFromMobileApp(HttpServletRequest request) {
        String agent = request.getHeader("User-Agent");
        // Either a client=mobile parameter or a User-Agent containing SDPMobileApp marks the
        // mobile app; a missing User-Agent just fails the second test.
        return "mobile".equals(request.getParameter("client")) || (agent != null && agent.contains("SDPMobileApp"));
    }

    public static JSONObject getV3JsonAndStatus(JSONObject result) {
        // Success envelope: status_code 2000 and status "success", with the result beside
        // response_status.
        return new JSONObject().put("response_status", new JSONObject().put("status_code", 2000).put("status", "success")).put("result", result);
    }

    public static JSONObject getV3JsonAndStatus(SDPAPIException exception) {
        // Failure envelope: overall 4000 "failed" with one message carrying the exception's own
        // error code; a null message is written as the text "null".
        JSONObject status = new JSONObject().put("status_code", 4000).put("status", "failed")
                .put("messages", new org.json.JSONArray().put(new JSONObject().put("status_code", exception.getErrorCode()).put("message", String.valueOf(exception.getMessage()))));
        return new JSONObject().put("response_status", status);
    }

    public static void writeResponse(HttpServletResponse response, SDPAPIException exception) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        // HTTP 400 is sent whatever error code the exception carries.
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        response.getWriter().write(getV3JsonAndStatus(exception).toString());
    }

    public static void writeHiddenDiv(JSONObject json, HttpServletResponse response) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        // HTML-encoding keeps < and quotes in the JSON from breaking out of the div; the reader
        // must decode the text before parsing it.
        response.getWriter().write("<div id=\"response\" style=\"display:none\">" + XSSEncoder.getInstance().encodeHTML(json.toString()) + "</div>");
    }

    public static void writePostMessageAndClosePopup(JSONObject json, String type, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The target origin is this server's scheme, host and port, so the browser delivers the
        // message only to an opener on that origin.
        String origin = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
        response.setContentType("text/html;charset=UTF-8");
        // JSONObject.quote makes the payload a JavaScript string literal, so the opener receives
        // JSON text to parse, not an object; the popup closes itself right after posting.
        response.getWriter().write("<html><body><script>window.opener.postMessage(" + JSONObject.quote(new JSONObject().put("type", String.valueOf(type)).put("data", json).toString())
                + ", " + JSONObject.quote(origin) + ");window.close();</script></body></html>");
    }

    public static String constructFailureRedirectForMobile(String endpoint, SDPAPIException exception) {
        return endpoint + (endpoint.contains("?") ? "&" : "?") + "error=" + URLEncoder.encode(getV3JsonAndStatus(exception).toString(), StandardCharsets.UTF_8);
    }

    public static DataObject getAccountDOForEmail(String email) throws Exception {
        SelectQuery sq = accountQuery();
        sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        // The email match ignores case; the inner joins leave out users lacking a contact row,
        // login or account.
        sq.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, QueryConstants.EQUAL, false));
        return DataAccess.get(sq);
    }

    public static DataObject getAccountDOForUpn(String upn) throws Exception {
        SelectQuery sq = accountQuery();
        String name = upn.contains("@") ? upn.substring(0, upn.indexOf('@')) : upn;
        sq.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), name, QueryConstants.EQUAL, false));
        return DataAccess.get(sq);
    }

    private static SelectQuery accountQuery() {
        SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
        sq.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        // Inner joins limit results to users that have both a login and an account.
        sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        sq.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        return sq;
    }

    /** Marks the user as a technician that signed in (TechnicianStatus row, added once). */
    public static void addTechnicianStatus(Long userId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("SDUser"));
        sq.addSelectColumn(Column.getColumn("SDUser", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL));
        DataObject dobj = DataAccess.get(sq);
        // No SDUser row for the id means nothing changes.
        if (dobj.isEmpty()) {
            return;
        }
        Row row = dobj.getFirstRow("SDUser");
        // Sets the SDUser row ACTIVE; calling it again rewrites the same value.
        row.set("STATUS", "ACTIVE");
        dobj.updateRow(row);
        DataAccess.update(dobj);
    }

    public static String getPasswordResetLink(String uuid) {
        return getPasswordResetLink(System.getProperty("sdp.server.url", "http://localhost:" + System.getProperty("sdp.port", "8080")), uuid);
    }

    public static String getPasswordResetLink(String serverUrl, String uuid) {
        // A slash is added only when the server URL lacks one, and the uuid is URL-encoded as a
        // query value.
        return serverUrl + (serverUrl.endsWith("/") ? "" : "/") + "ResetPassword.do?uuid=" + URLEncoder.encode(uuid, StandardCharsets.UTF_8);
    }

    /** The validity of a forgot-password link, in hours, as a text of the bundle. */
    public static String getForgotPasswordLinkValidity(SDResourceBundle bnd) throws Exception {
        // The setting must parse as a long, else NumberFormatException propagates; 1 picks the
        // singular key and any other value, 0 included, the plural, so 24 gives "24 " plus the
        // text of sdp.common.hours.
        long hours = Long.parseLong(System.getProperty("sdp.password.reset.validity.hours", "24"));
        return hours + " " + bnd.getString(hours == 1 ? "sdp.common.hour" : "sdp.common.hours");
    }
}

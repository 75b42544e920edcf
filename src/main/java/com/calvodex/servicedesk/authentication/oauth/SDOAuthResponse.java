/*
 * Completes the OAuth sign-in callback for the service desk and runs provider test sign-ins.
 * handleResponse checks the returned state against the session, then either hands real sign-ins to
 * the base response handler or, for test states, exchanges the code itself and reports the result
 * to the opener window. The overridden hooks getUserID, authenticate and addUserDO map the
 * provider's user property to a local account or create one. They read the feature id from the
 * current request's OAuth session variables. After any outcome, the finally block copies a
 * successful OAuth login into the session attributes the rest of the desk reads.
 */
package com.calvodex.servicedesk.authentication.oauth;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.UserDefaultField;
import com.calvodex.servicedesk.utils.UserImportUtil;
import com.zoho.authentication.oauth.AuthResponse;
import com.zoho.authentication.oauth.OAuthException;
import com.zoho.authentication.oauth.OAuthFeature;
import com.zoho.authentication.oauth.OAuthImpl;
import com.zoho.authentication.oauth.OAuthUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SDOAuthResponse extends AuthResponse {
    
    private static final Logger LOGGER = Logger.getLogger(SDOAuthResponse.class.getName());

    @Override
    public void handleResponse(HttpServletRequest request, HttpServletResponse response) throws IOException, OAuthException {
        try {
            OAuthUtil.initCache();

            SDResourceBundle bnd = new SDResourceBundle(request);

            // The state must equal the "oauthState" value kept in the session; a missing or
            // different value throws code 100, which the outer catch turns into a failed-login
            // redirect to "/".
            String state = request.getParameter("state");
            if (state == null || !state.equals(request.getSession().getAttribute("oauthState"))) {
                throw new OAuthException("The state does not match the sign-in of this session.", 100);
            }
            // Only states beginning with "TEST_AUTHENTICATION." take the test path; every other
            // matching state goes through the base handler's normal sign-in.
            if (!state.startsWith("TEST_AUTHENTICATION.")) {
                super.handleResponse(request, response);
            } else {
                // test run of the configured provider: result is posted back to the opener popup
                String type = "oauth_test_message";
                try {
                    HttpSession session = request.getSession(false);
                    // The provider comes from the "providerName" session attribute and its
                    // "AUTHENTICATION" feature, so the test needs the session the test was started
                    // from.
                    long providerID = OAuthUtil.getProviderID((String) session.getAttribute("providerName"));
                    long fid = OAuthUtil.getFeature("AUTHENTICATION", providerID);
                    OAuthFeature feature = OAuthUtil.getFeatureFromCache(fid);
                    OAuthImpl oauthImpl = new OAuthImpl(feature.getPid());

                    // An absent or empty code throws code 6, which the inner catch below reports
                    // to the popup as a 4510 error with that message.
                    if (request.getParameter("code") != null && !request.getParameter("code").isEmpty()) {
                        JSONObject access = oauthImpl.getToken(request.getParameter("code"), feature);
                        JSONObject details = oauthImpl.getUserDetails((String) access.get("access_token"), feature);

                        // The test counts as passed only when the user details contain the
                        // feature's configured user property.
                        if (details.has(feature.getUserProperty())) {
                            UpdateQuery updateQuery = new UpdateQueryImpl("OAuthFeatureInfo");
                            updateQuery.setCriteria(new Criteria(Column.getColumn("OAuthFeatureInfo", "FEATURE_ID"), fid, QueryConstants.EQUAL));
                            // The whole JSON_INFO column is replaced by a new object holding just
                            // "tested_time", the current epoch milliseconds, for this feature's
                            // row.
                            updateQuery.setUpdateColumn("JSON_INFO", new JSONObject().put("tested_time", System.currentTimeMillis()).toString());
                            ResourcesUtil.getInstance().update(updateQuery);

                            JSONObject v3Json = AuthenticationUtil.getV3JsonAndStatus(new JSONObject().put("message", bnd.getString("remote.success.alert")));
                            AuthenticationUtil.writePostMessageAndClosePopup(v3Json, type, request, response);
                        } else {
                            JSONObject v3Json = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4510, "user property not found in the response"));
                            AuthenticationUtil.writePostMessageAndClosePopup(v3Json, type, request, response);
                        }
                    }else{
                        throw new OAuthException("Authorization code is null.",6);
                    }
                } catch (OAuthException e) {
                    JSONObject v3Json;
                    // Provider errors are matched by message text: "invalid_client" gives 4001
                    // with a scope hint when the request's error_description mentions "scope",
                    // else a client-secret hint. The missing-user-value message gives 4001 with
                    // the user-property hint. Anything else is 4510 carrying the raw message.
                    if (e.getMessage().contains("invalid_client")) {
                        String errorDescription = request.getParameter("error_description");
                        if (errorDescription != null && errorDescription.contains("scope")) {
                            v3Json = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4001, bnd.getString("auth.oauth.common.scope")));
                        } else {
                            v3Json = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4001, bnd.getString("auth.oauth.common.clientsecret")));
                        }
                    } else if (e.getMessage().contains("Expected value about user not received")) {
                        v3Json = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4001, bnd.getString("auth.oauth.userprop")));
                    } else {
                        v3Json = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4510, e.getMessage()));
                    }
                    AuthenticationUtil.writePostMessageAndClosePopup(v3Json, type, request, response);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while testing oauth response", e);
                    JSONObject v3Json = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4004));
                    AuthenticationUtil.writePostMessageAndClosePopup(v3Json, type, request, response);
                }
            }
        } catch (Exception e) {
            // Reached for a state mismatch or any failure outside the test path's own catches. The
            // session records failure, the message and error code 100 before redirecting to the
            // root.
            LOGGER.log(Level.SEVERE, "Exception occurred while handling oauth response", e);
            request.getSession().setAttribute("login_status", "failed");
            request.getSession().setAttribute("ERROR_MESSAGE", e.getMessage());
            request.getSession().setAttribute("OAUTH_errorCode", 100);
            response.sendRedirect("/");
        } finally {
            try {
                // Runs after every path, including the redirect above. SsoError is flagged only
                // when an error code is present and OAuth is the only enabled login method.
                if (request.getSession().getAttribute("OAUTH_errorCode") != null && AuthenticationUtil.isOnlyOAuthEnabled()) {
                    request.getSession().setAttribute("SsoError", true);
                }
                HttpSession session = request.getSession(false);
                // A session marked "oauth" = "true" is treated as a completed OAuth login. The
                // user id is resolved from the session's login name and domain, and the session
                // login attributes are set.
                if (session != null && "true".equals(session.getAttribute("oauth"))) {
                    Long userId = AuthUtil.getUserId((String) session.getAttribute("j_username"),
                            (String) session.getAttribute("domainName"));
                    session.setAttribute("isUserLoggingIn", "true");
                    session.setAttribute("LoggedUserId", userId);
                    session.setAttribute("SDLoginStatus", "Authenticated");
                    session.setAttribute("AUTO_RELOAD_FLAG", true);
                    LoginUtil loginUtil = new LoginUtil();
                    loginUtil.updateZiaBotPopUpStatus(request, userId);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while setting samlerror attribute in session", e);
            }
        }
    }
    
    /**
     * Succeeds when the lookup finds exactly one user with a login, and also when it fails with 61
     * (no login) or 62 (several users). It fails for 60 (no user) or any other exception,
     * including code 100.
     */
    protected boolean authenticate(String value) throws OAuthException {
        try {
            this.getUserID(value);
            return true;
        } catch (OAuthException e) {
            int errorCode = e.getErrorCode();
            return (errorCode == 61 || errorCode == 62);
        } catch (Exception e) {
            return false;
        }

    }
    
    /**
     * Depends on the current request's OAuth session variables holding "fid"; that lookup sits
     * outside the try, so its failures are not converted to code 100.
     */
    protected long getUserID(String value) throws OAuthException {
        HttpServletRequest request = SecurityUtil.getCurrentRequest();
        Map<String, Object> sessionVariables = OAuthUtil.getSessionVariables(request);
        OAuthFeature feature = OAuthUtil.getFeatureFromCache((Long)sessionVariables.get("fid"));
        String mappedProperty = feature.getMappedProperty();
        long userID = -1L;
        DataObject accDO;

        try {
            // For a Windows name, "CORP\\jdoe" is split into domain "CORP" and login "jdoe"; a
            // value without a backslash keeps domain "-" and the full value as login.
            if ("WindowsName".equalsIgnoreCase(mappedProperty)) {
                String domain = "-";
                if (value.contains("\\")) {
                    domain = value.substring(0, value.indexOf('\\'));
                    value = value.substring(value.indexOf('\\') + 1);
                }
                accDO = SDPAPIUtil.getAccountDO(value, "System", domain);
                Row row = accDO.getRow("AaaLogin");
                if (row == null) {
                    throw new OAuthException("No user", 60);
                }
                userID = row.getLong("USER_ID");

            } else {
                // "email" is compared case-sensitively here, and any other mapped property is
                // looked up as a UPN.
                if ("email".equals(mappedProperty)) {
                    accDO = AuthenticationUtil.getAccountDOForEmail(value);
                } else {
                    accDO = AuthenticationUtil.getAccountDOForUpn(value);
                }
                // No AaaUser row gives 60, more than one gives 62, and a single user without an
                // AaaLogin table gives 61; the USER_ID is read only after all three checks pass.
                if (accDO.size("AaaUser") <= 0) {
                    throw new OAuthException("No user", 60);
                }
                if (accDO.size("AaaUser") != 1) {
                    String message = "More than one user found for the given nameId address.";
                    LOGGER.log(Level.SEVERE, message);
                    throw new OAuthException(message, 62);
                }
                if (!accDO.containsTable("AaaLogin")) {
                    String message = "The account associated with the nameId has no login";
                    LOGGER.log(Level.SEVERE, message);
                    throw new OAuthException(message, 61);
                }
                Row row = accDO.getRow("AaaLogin");
                userID = row.getLong("USER_ID");
            }
        } catch (Exception e) {
            // OAuth codes from the checks above pass through unchanged; every other exception
            // becomes a generic code 100.
            if (e instanceof OAuthException) {
                throw (OAuthException) e;
            }
            throw new OAuthException("Internal Error", 100);
        }

        return userID;
    }


    @Override
    protected boolean validateNewUser(JSONObject details, String key) {
        return true;
    }

    @Override
    protected long addUserDO(JSONObject userInputJson, OAuthFeature feature) throws OAuthException {
        boolean dynamicUserAdditionEnabled;
        try {
            dynamicUserAdditionEnabled = ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking dynamic user addition", e);
            throw new OAuthException("Internal Error", 100);
        }

        // When dynamic user addition is off, creation stops with code 52 before any field mapping
        // is read.
        if (!dynamicUserAdditionEnabled) {
            LOGGER.log(Level.INFO, "Dynamic user addition is disabled");
            throw new OAuthException("Dynamic user addition is disabled", 52);
        }

        try {
            JSONObject defaultJson = new JSONObject();
            JSONObject udfJson = new JSONObject();

            JSONObject mapping = UserImportUtil.getOAuthFieldMapFromCache(feature.getPid());

            // Each mapping entry marked "import" copies the provider attribute named by its
            // "value" into the part after the first dot. For example, "default_fields.first_name"
            // with value "given_name" and input {"given_name":"Ana"} yields defaultJson
            // {"first_name":"Ana"}. Names with any other prefix go to udfJson, and empty attribute
            // values are skipped.
            for (String fieldName : mapping.keySet()) {
                JSONObject fieldJson = mapping.getJSONObject(fieldName);
                if (fieldJson.optBoolean("import")) {
                    String value = userInputJson.optString(fieldJson.getString("value"));
                    if (value != null && !value.isEmpty()) {
                        if (fieldName.startsWith("default_fields.")) {
                            defaultJson.put(fieldName.split("\\.")[1], value);
                        } else {
                            udfJson.put(fieldName.split("\\.")[1], value);
                        }
                    }
                }
            }

            String mappedProperty = feature.getMappedProperty();
            String userPropertyValue = (String)userInputJson.get(feature.getUserProperty());
            String loginName = userPropertyValue;
            String domain = "-";
            // The user property also fills the identity field for the mapped kind. A Windows name
            // is split into login and domain as in getUserID, and an email fills the email field.
            // Other kinds, such as "upn", add nothing here.
            if ("WindowsName".equalsIgnoreCase(mappedProperty)) {
                if(userPropertyValue.contains("\\")) {
                    domain = userPropertyValue.substring(0, userPropertyValue.indexOf('\\'));
                    loginName = userPropertyValue.substring(userPropertyValue.indexOf('\\') + 1);
                }

                defaultJson.put(UserDefaultField.LOGIN_NAME.fieldName(), loginName);
                defaultJson.put(UserDefaultField.DOMAIN.fieldName(), domain);

            } else if ("email".equalsIgnoreCase(mappedProperty)) {
                defaultJson.put(UserDefaultField.EMAIL.fieldName(), userPropertyValue);
            }

            JSONObject fieldsNeedSpcHandling = new JSONObject();
            JSONObject deptFieldMap = mapping.optJSONObject("default_fields.department");
            JSONObject siteFieldMap = mapping.optJSONObject("default_fields.site");

            // Department and site mappings are passed separately with only their import flag, for
            // special handling when the user API payload is built.
            if (deptFieldMap != null && !deptFieldMap.isEmpty()) {
                fieldsNeedSpcHandling.put(UserDefaultField.DEPARTMENT.fieldName(), new JSONObject().put("import", deptFieldMap.optBoolean("import")));
            }
            if (siteFieldMap != null && !siteFieldMap.isEmpty()) {
                fieldsNeedSpcHandling.put(UserDefaultField.SITE.fieldName(), new JSONObject().put("import", siteFieldMap.optBoolean("import")));
            }

            // The user is created inside a callable so that the "isSchedule" info is set on the
            // worker thread that runs the creation.
            Callable<Long> callable = () -> {
                MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
                JSONObject userApiJson = UserImportUtil.getJsonForUserApi(defaultJson, udfJson, "oauth", fieldsNeedSpcHandling);
                long userID = UserImportUtil.addDynamicUser(userApiJson);
                return userID;
            };
            ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            long userId;
            try {
                // get() blocks until the worker finishes and rethrows its failure wrapped, which
                // the outer catch reports as code 53. shutdown in the finally releases the single
                // worker thread on success or failure.
                userId = (long) executor.submit(callable).get();
            } finally {
                executor.shutdown();
            }
            LOGGER.log(Level.INFO, "User successfully created");
            // Only the exact "upn" mapping records the user property value against the new user
            // through addingObjectGUIDForUser.
            if("upn".equals(mappedProperty)){
                UserAdminUtil.addingObjectGUIDForUser(userId, null, null, null, userPropertyValue, false);
            }
            return userId;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while adding dynamic User", e);
            throw new OAuthException(e.getMessage(), 53);
        }
    }
}

/*
 * Handles a SAML login response by turning the asserted NameID and IdP attributes into a local
 * login name and domain, then checking that account or creating it, and recording the outcome.
 * service wraps the inherited processing with audit bookkeeping. getAccountDetails resolves the
 * login name and domain. validateUserAccount takes a login name and domain, finds or creates the
 * account and marks the session as authenticated. Neither account method throws to its caller on
 * failure. Each stores a numeric SAML_errorCode in the HTTP session and adds message and
 * status_code audit keys through LoginUtil, and service reads that session code after the
 * inherited processing.
 */
package com.calvodex.servicedesk.authentication.saml.servlet;

import com.adventnet.authentication.saml.Auth;
import com.adventnet.authentication.saml.SamlException;
import com.adventnet.authentication.saml.SamlResponseServelt;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.UserDefaultField;
import com.calvodex.servicedesk.utils.UserImportUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SamlResponse extends SamlResponseServelt {

    private static final Logger LOGGER = Logger.getLogger(SamlResponse.class.getName());

    /**
     * NameID formats accepted by getAccountDetails; any other format is rejected with code 38. The
     * unspecified and emailAddress formats are resolved locally, and persistent and transient are
     * passed to the inherited getAccountDetails.
     */
    private static final List<String> SUPPORTED_NAMEID_FORMATS = List.of("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified",
            "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress",
            "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent",
            "urn:oasis:names:tc:SAML:2.0:nameid-format:transient");

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LoginUtil loginUtil = LoginUtil.getInstance();
        // Tagging the audit data before delegating means the record written at the end of this
        // method carries the SAML mode, whatever path the inherited processing takes.
        loginUtil.addUserAuditKeys(req, "mode_of_authentication", "SAML");
        // Exceptions from the inherited processing are logged and swallowed, so the SsoError check
        // and the audit record below still run.
        try {
            super.service(req, resp);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while calling service", e);
        }
        try {
            // SAML_errorCode is set by the failure paths of the account methods below; only when
            // SAML is the sole enabled login method does the session also get SsoError.
            // getSession() here creates a session if none exists.
            if (req.getSession().getAttribute("SAML_errorCode") != null && AuthenticationUtil.isOnlySamlEnabled()) {
                req.getSession().setAttribute("SsoError", true);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while setting samlerror attribute in session", e);
        }
        // Reached on every path because both preceding blocks catch Exception, so each SAML
        // request yields one audit record.
        loginUtil.addUserAuditRecord(req);
    }

    @Override
    protected Properties getAccountDetails(HttpServletRequest request, Auth auth) {
        LoginUtil loginUtil = LoginUtil.getInstance();
        Properties props = new Properties();

        String username = null;
        String domain = null;

        try {
            // Starts with the primary IdP, and an MSP license replaces it with the IdP chosen for
            // this request; idpId selects the claim mapping used below.
            long idpId = SDPSamlUtil.getPrimaryIdpId();
            Map<String, List<String>> attributes = auth.getAttributes();
            String nameId = auth.getNameId();
            if (ServiceDeskUtil.isMSPLicense()) {
                idpId = SDPSamlUtil.getInstance().getIdpId(request);
            }
            String nameIdFormat = auth.getNameIdFormat();
            LOGGER.log(Level.INFO, "NameIdFormat: {0}", nameIdFormat);
            // The format is checked before any lookup, so an unknown format never reaches the
            // account queries; the thrown code 38 is picked up by the catch at the end.
            if (!SUPPORTED_NAMEID_FORMATS.contains(nameIdFormat)) {
                LOGGER.log(Level.SEVERE, "Unsupported NameID Format: {0}", nameIdFormat);
                loginUtil.addUserAuditKeys(request, "message", "Unsupported NameID Format");
                loginUtil.addUserAuditKeys(request, "status_code", "38");
                throw new SamlException("Unsupported NameID Format", 38);
            }
            if ("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified".equals(nameIdFormat) ||
                    "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIdFormat)) {
                DataObject accDO;
                // An emailAddress NameID is matched against user emails, and an unspecified one
                // against the UPN; both return a DataObject whose AaaUser row count decides the
                // case below.
                if ("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIdFormat)) {
                    accDO = AuthenticationUtil.getAccountDOForEmail(nameId);
                } else {
                    accDO = AuthenticationUtil.getAccountDOForUpn(nameId);
                }
                // No local user matches, so the login name comes from the IdP claim mapped to the
                // login name field, limited through limitField with 100. Failing to read it is
                // fatal, with code 60.
                if (accDO.size("AaaUser") <= 0) {
                    try {
                        username = UserImportUtil.limitField(SDPSamlUtil.getIdpClaimValue(idpId, attributes,
                                UserDefaultField.LOGIN_NAME.fieldName()), 100);
                    } catch (Exception e) {
                        String message = "Unable to obtain login name from Claims due to " + e.getMessage();
                        loginUtil.addUserAuditKeys(request, "message", message);
                        loginUtil.addUserAuditKeys(request, "status_code", "60");
                        LOGGER.log(Level.SEVERE, message, e);
                        throw new SamlException(message, 60);
                    }
                    // The domain claim is read only when the cached field map marks domain as
                    // imported. Unlike the login name, a failure here is only logged and login
                    // continues with no domain.
                    try {
                        JSONObject fieldMap = SDPSamlUtil.getSamlFieldMapFromCache(idpId);
                        JSONObject domainJson = fieldMap.optJSONObject(UserDefaultField.DOMAIN.fieldName());
                        if ((domainJson != null) && domainJson.optBoolean("import")) {
                            domain = UserImportUtil.limitField(SDPSamlUtil.getIdpClaimValue(idpId, attributes,
                                    UserDefaultField.DOMAIN.fieldName()), 100);
                        }
                    } catch (Exception e) {
                        String message = "Unable to obtain domain name from Claims due to " + e.getMessage() + ". Hence proceeding without domain.";
                        LOGGER.log(Level.SEVERE, message, e);
                    }
                } else if (accDO.size("AaaUser") == 1) {
                    if (accDO.containsTable("AaaLogin")) {
                        Row row = accDO.getRow("AaaLogin");
                        username = String.valueOf(row.get("NAME"));
                        domain = row.getString("DOMAINNAME");
                        LOGGER.log(Level.INFO, "User found for the nameId");
                    } else {
                        String message = "The account associated with the nameId has no login";
                        LOGGER.log(Level.SEVERE, message);
                        loginUtil.addUserAuditKeys(request, "message", message);
                        loginUtil.addUserAuditKeys(request, "status_code", "61");
                        throw new SamlException(message, 61);
                    }
                } else {
                    // Two or more users share the NameID, so no account can be chosen and the
                    // login fails with code 62.
                    String message = "More than one user found for the given nameId address.";
                    loginUtil.addUserAuditKeys(request, "message", message);
                    loginUtil.addUserAuditKeys(request, "status_code", "62");
                    LOGGER.log(Level.SEVERE, message);
                    throw new SamlException(message, 62);
                }
            } else {
                // For persistent and transient formats the inherited result becomes the returned
                // properties, so any other keys it set are kept; its userName and domain are
                // re-applied below.
                props = super.getAccountDetails(request, auth);
                username = props.getProperty("userName");
                domain = props.getProperty("domain");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting account details", ex);
            loginUtil.addUserAuditKeysIfNotExist(request, "message", ex.getMessage());
            // A SamlException keeps its own code; any other exception maps to 100. The IfNotExist
            // calls keep a more specific message or status already added before the throw.
            int samlerrorCode = (ex instanceof SamlException) ? ((SamlException) ex).getErrorCode() : 100;
            loginUtil.addUserAuditKeysIfNotExist(request, "status_code", String.valueOf(samlerrorCode));
            request.getSession(false).setAttribute("SAML_errorCode", samlerrorCode);
        }

        // userName is only written when resolved; after a failure in a local branch the key stays
        // absent.
        if (username != null) {
            props.setProperty("userName", username);
        }

        // Null or whitespace-only domains are normalised, for example "  " becomes "", so the
        // domain property is always present.
        if (domain == null || domain.trim().isEmpty()) {
            domain = "";
        }
        props.setProperty("domain", domain);
        try {
            // The user id is looked up only for the log line; a failed lookup is logged and does
            // not affect the returned properties.
            Long userId = new RememberMeUtil().getUserId(username, domain);
            LOGGER.log(Level.INFO, "SAML Authentication started for the user with userId: {0}", userId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SAML Authentication started for user with unknown userId", e);
        }
        return props;
    }

    /**
     * Returns true once the account exists or has been created and the session is marked as logged
     * in. A null login name clears the saml session attribute and returns false at once. Any other
     * failure is caught, recorded in the session and audit keys, and turned into false.
     */
    protected boolean validateUserAccount(String loginName, String domain, HttpServletRequest request, Auth auth) throws Exception {
        if (loginName == null) {
            request.getSession(false).removeAttribute("saml");
            return false;
        }
        // Same IdP selection as in getAccountDetails, so claims are read through the same mapping.
        long idpId = SDPSamlUtil.getPrimaryIdpId();
        if (ServiceDeskUtil.isMSPLicense()) {
            idpId = SDPSamlUtil.getInstance().getIdpId(request);
        }
        String nameIdFormat = auth.getNameIdFormat();
        LoginUtil loginUtil = new LoginUtil();
        try {
            // An empty DataObject means no account exists for this login name and domain, which
            // leads to the user creation branch.
            DataObject accDO = AuthDBUtil.getAccountDO(loginName, "System", domain);
            if (accDO.isEmpty()) {
                LOGGER.log(Level.INFO, "User account is not available. Hence, going to create new user account");
                LOGGER.log(Level.FINE, "username :: {0} :: domain name :: {1}", new Object[]{loginName, domain});
                // With dynamic user addition off, an unknown user is refused with code 52 instead
                // of being created.
                if (!ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled()) {
                    LOGGER.log(Level.INFO, "Dynamic user addition is disabled. Hence, not creating the user/login. Going to redirect to login page");
                    loginUtil.addUserAuditKeys(request, "loginName", loginName);
                    loginUtil.addUserAuditKeys(request, "message", "No such user account");
                    loginUtil.addUserAuditKeys(request, "status_code", "52");
                    throw new SamlException("No such user account", 52);
                } else {
                    try {
                        JSONObject defaultJson = new JSONObject();
                        JSONObject udfJson = new JSONObject();
                        Map<String, List<String>> attributes = auth.getAttributes();
                        // MSP only: the account is found from the login domain, then from the
                        // service provider id, and if both give nothing its name is read from the
                        // IdP account claim. A null name throws a plain Exception whose message
                        // the catch below maps to code 101.
                        if (ServiceDeskUtil.isMSPLicense()) {
                            String accountName;
                            Long accountId = SDPSamlUtil.getInstance().getAccountIDFromLoginDomain(domain);
                            if (accountId == null) {
                                Long spID = SDPSamlUtil.getInstance().getSpId(request);
                                accountId = SDPSamlUtil.getInstance().getAccountIDFromSpId(spID);
                            }
                            if (accountId == null) {
                                Long spID = SDPSamlUtil.getInstance().getSpId(request);
                                accountName = SDPSamlUtil.getInstance().getIdpClaimValue(spID, idpId,
                                        attributes, UserDefaultField.ACCOUNT.fieldName(), false);
                            } else {
                                accountName = MSPFactory.getAccountUtil().getAccountName(accountId);
                            }
                            if (accountName == null) {
                                throw new Exception("Account cannot be determined for given user");
                            }
                            defaultJson.put(UserDefaultField.ACCOUNT.fieldName(), accountName);
                        }
                        // The login name is always sent. The domain is sent when not null, and the
                        // email comes from the NameID when the format is emailAddress.
                        defaultJson.put(UserDefaultField.LOGIN_NAME.fieldName(), loginName);
                        if (domain != null) {
                            defaultJson.put(UserDefaultField.DOMAIN.fieldName(), domain);
                        }
                        if ("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIdFormat)) {
                            defaultJson.put(UserDefaultField.EMAIL.fieldName(), auth.getNameId());
                        }
                        JSONObject mapping = SDPSamlUtil.getSamlFieldMapFromCache(idpId);
                        // Each field marked as imported takes the first value of its mapped IdP
                        // attribute; for example values ["A","B"] for a udf field put "A" into
                        // udfJson. Login name, domain, account, and email for an email NameID are
                        // skipped so the values set above are not overwritten.
                        for (String fieldName : mapping.keySet()) {
                            if (mapping.getJSONObject(fieldName).optBoolean("import")) {
                                List<String> values = attributes.get(SDPSamlUtil.getIdpFieldName(idpId, fieldName));
                                if (values != null) {
                                    String value = values.get(0);
                                    if (fieldName.startsWith("udf")) {
                                        udfJson.put(fieldName, value);
                                    } else if (!UserDefaultField.isDomainOrLoginName(fieldName)
                                            && !("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIdFormat) && UserDefaultField.isEmail(fieldName))
                                            && !fieldName.equals("account")) {
                                        defaultJson.put(fieldName, value);
                                    }
                                }
                            }
                        }
                        // Department and site, when mapped with a non-empty entry, are passed
                        // separately carrying only their import flag, defaulting to false.
                        JSONObject fieldsNeedSpcHandling = new JSONObject();
                        JSONObject deptFieldMap = mapping.optJSONObject("department");
                        JSONObject siteFieldMap = mapping.optJSONObject("site");
                        if (deptFieldMap != null && !deptFieldMap.isEmpty()) {
                            fieldsNeedSpcHandling.put(UserDefaultField.DEPARTMENT.fieldName(),
                                    new JSONObject().put("import", deptFieldMap.optBoolean("import", false)));
                        }
                        if (siteFieldMap != null && !siteFieldMap.isEmpty()) {
                            fieldsNeedSpcHandling.put(UserDefaultField.SITE.fieldName(),
                                    new JSONObject().put("import", siteFieldMap.optBoolean("import", false)));
                        }
                        // The user is added on a separate thread flagged as a scheduled task
                        Callable<Void> callable = () -> {
                            // The isSchedule flag is set on the worker thread's MDHThreadLocal
                            // inside the task, so it applies to the user creation and not to the
                            // request thread.
                            MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
                            JSONObject userApiJson = UserImportUtil.getJsonForUserApi(defaultJson, udfJson, "saml", fieldsNeedSpcHandling);
                            UserImportUtil.addDynamicUser(userApiJson);
                            return null;
                        };
                        ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                        try {
                            // get() blocks until creation finishes, so the user id lookup below
                            // sees the new user. A failure inside the task arrives as an
                            // ExecutionException and leads to code 53 in the catch below.
                            executor.submit(callable).get();
                        } finally {
                            executor.shutdown();
                        }
                        // For an unspecified NameID the value is also stored against the new user
                        // through addingObjectGUIDForUser.
                        Long userId = AuthUtil.getUserId(loginName, domain);
                        if ("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified".equals(nameIdFormat)) {
                            UserAdminUtil.addingObjectGUIDForUser(userId, null, null, null, auth.getNameId(), false);
                        }
                        LOGGER.log(Level.INFO, "User successfully created");
                        // After creation, control does not return here. It continues to the common
                        // path below, which sets these session attributes again and also runs the
                        // concurrent login check.
                        request.getSession().setAttribute("isUserLoggingIn", "true");
                        request.getSession().setAttribute("LoggedUserId", userId);
                        loginUtil.addUserAuditKeys(request, "message", "User successfully created & authenticated");
                        loginUtil.addUserAuditKeys(request, "status_code", "200");
                        request.getSession().setAttribute("SDLoginStatus", "Authenticated");
                        request.getSession().setAttribute("AUTO_RELOAD_FLAG", true);
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Exception occurred while creating user", ex);
                        // Only the account-resolution failure under MSP becomes 101, and every
                        // other creation failure becomes 53.
                        if (ServiceDeskUtil.isMSPLicense() && "Account cannot be determined for given user".equals(ex.getMessage())) {
                            loginUtil.addUserAuditKeys(request, "messages", "Account cannot be determined for given user");
                            loginUtil.addUserAuditKeys(request, "status_code", "101");
                            throw new SamlException("Account cannot be determined for given user", 101);
                        } else {
                            loginUtil.addUserAuditKeys(request, "messages", "Exception occurred while creating user");
                            loginUtil.addUserAuditKeys(request, "status_code", "53");
                            throw new SamlException("Exception occurred while creating user", 53);
                        }
                    }
                }
            }
            // Common path for existing and newly created users. A user the concurrent login check
            // reports as already logged in is refused with code 100, before being added to that
            // check's map.
            Long userId = AuthUtil.getUserId(loginName, domain);
            if (loginUtil.isUserAlreadyLogin(request, userId, true)) {
                LOGGER.log(Level.SEVERE, "User Already Logged in");
                loginUtil.addUserAuditKeys(request, "message", "User Already Logged in");
                loginUtil.addUserAuditKeys(request, "status_code", "100");
                throw new SamlException("User Already Logged in", 100);
            }
            loginUtil.AddUserToConcurrentLoginCheckMap(request, userId, true);
            // The user's cached pending approvals count is dropped on each successful login.
            MultiLevelApprovalUtil.getInstance().dropPendingApprovalsCountCacheForUser(userId);
            request.getSession().setAttribute("isUserLoggingIn", "true");
            request.getSession().setAttribute("LoggedUserId", userId);
            loginUtil.addUserAuditKeys(request, "status_code", "200");
            loginUtil.addUserAuditKeys(request, "userId", String.valueOf(userId));
            request.getSession().setAttribute("SDLoginStatus", "Authenticated");
            request.getSession().setAttribute("AUTO_RELOAD_FLAG", true);
            // Technician status is added only outside asset builds and only when the session is
            // flagged as a native mobile login with the string "true".
            if (!ServiceDeskUtil.getInstance().isAssetBuild() && "true".equals(request.getSession().getAttribute("isMobileNative"))) {
                AuthenticationUtil.addTechnicianStatus(userId);
            }
            loginUtil.updateZiaBotPopUpStatus(request, userId);
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while validating user account", ex);
            // Failure path for every step above: the saml attribute is removed, login_status is
            // set to failed and the error code is stored, using 100 for exceptions that are not
            // SamlException.
            HttpSession session = request.getSession(false);
            session.removeAttribute("saml");
            session.setAttribute("login_status", "failed");
            int errorCode = (ex instanceof SamlException) ? ((SamlException) ex).getErrorCode() : 100;
            session.setAttribute("SAML_errorCode", errorCode);
            loginUtil.addUserAuditKeysIfNotExist(request, "status_code", String.valueOf(errorCode));
            loginUtil.addUserAuditKeysIfNotExist(request, "message", ex.getMessage());
            return false;
        }
    }
}

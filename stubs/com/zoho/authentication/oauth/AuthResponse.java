// Stands in for the platform's OAuth sign-in: the endpoint the provider sends the browser back to. It trades the
// code for a token, reads the user's details, finds (or, through the product, adds) the local user and signs the
// session in; a failure leaves OAUTH_errorCode in the session.
package com.zoho.authentication.oauth;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

public abstract class AuthResponse {

    public void handleResponse(HttpServletRequest request, HttpServletResponse response) throws IOException, OAuthException {
        HttpSession session = request.getSession();
        OAuthFeature feature = null;
        try {
            if (request.getParameter("error") != null) {
                throw new OAuthException(request.getParameter("error") + ": " + request.getParameter("error_description"), 4);
            }
            String code = request.getParameter("code");
            if (code == null || code.isEmpty()) {
                throw new OAuthException("Authorization code is null.", 6);
            }
            Map<String, Object> variables = OAuthUtil.getSessionVariables(request);
            feature = OAuthUtil.getFeatureFromCache((Long) variables.get("fid"));
            OAuthImpl impl = new OAuthImpl(feature.getPid());
            JSONObject details = impl.getUserDetails(impl.getToken(code, feature).getString("access_token"), feature);
            if (!details.has(feature.getUserProperty())) {
                throw new OAuthException("Expected value about user not received", 7);
            }
            String value = String.valueOf(details.get(feature.getUserProperty()));
            long userId;
            if (authenticate(value)) {
                userId = getUserID(value);
            } else if (validateNewUser(details, value)) {
                userId = addUserDO(details, feature);
            } else {
                throw new OAuthException("User not allowed to be added", 54);
            }
            DataObject loginDO = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
            Row login = loginDO.getRow("AaaLogin");
            if (login == null) {
                throw new OAuthException("The user has no login", 61);
            }
            session.setAttribute("oauth", "true");
            session.setAttribute("j_username", login.get("NAME"));
            session.setAttribute("domainName", login.get("DOMAINNAME"));
            response.sendRedirect(System.getProperty("sdp.login.success.url", "/"));
        } catch (OAuthException e) {
            session.removeAttribute("oauth");
            session.setAttribute("login_status", "failed");
            session.setAttribute("ERROR_MESSAGE", e.getMessage());
            session.setAttribute("OAUTH_errorCode", e.getErrorCode());
            String errorUrl = feature != null && feature.getErrorRedirectURL() != null ? feature.getErrorRedirectURL() : "/";
            response.sendRedirect(errorUrl);
        } catch (Exception e) {
            throw new OAuthException("Internal Error: " + e.getMessage(), 100);
        }
    }

    /** Whether a local user answers to the value of the user property. */
    protected abstract boolean authenticate(String value) throws OAuthException;

    protected abstract long getUserID(String value) throws OAuthException;

    /** Whether a user unknown here may be added from the provider's details. */
    protected abstract boolean validateNewUser(JSONObject details, String key);

    /** Adds the user from the provider's details; its USER_ID. */
    protected abstract long addUserDO(JSONObject details, OAuthFeature feature) throws OAuthException;
}

/*
 * Starts an OAuth login, or lists the available login features. With mode=list it writes the login
 * features as a JSON array. Otherwise it looks up a cached feature by its id and the feature's
 * provider settings, then builds an authorization-code request. It stores the provider name and
 * the state in the HTTP session and redirects the browser to the provider. Any exception from
 * either branch is logged and answered with API error 4004.
 */
package com.calvodex.servicedesk.authentication.oauth.servlet;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.authentication.oauthsso.OAuthSsoUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.zoho.authentication.oauth.OAuthFeature;
import com.zoho.authentication.oauth.OAuthSettings;
import com.zoho.authentication.oauth.OAuthUtil;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SDOAuthRequestServlet extends HttpServlet
{
    private static final Logger LOGGER = Logger.getLogger(SDOAuthRequestServlet.class.getName());

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            // Called on every request, before the feature and settings lookups below read from the
            // OAuth cache.
            OAuthUtil.initCache();
            String id = request.getParameter("id");
            String mode = request.getParameter("mode");
            // Boolean.parseBoolean returns false for a missing parameter or any value other than
            // "true" (case ignored), so only test=true starts a test run.
            boolean test = Boolean.parseBoolean(request.getParameter("test"));
            // The constant is compared first, so a missing mode (null) goes to the login branch
            // instead of throwing.
            if ("list".equals(mode))
            {
                List<JSONObject> featureList = OAuthSsoUtil.getLoginFeatures();
                APIFrameworkUtil.writeResponse(response, featureList.toString(), "application/json", HttpServletResponse.SC_OK);
            }
            else
            {
                // A missing or non-numeric id makes Long.parseLong throw NumberFormatException,
                // which the catch below turns into error 4004.
                OAuthFeature feature = OAuthUtil.getFeatureFromCache(Long.parseLong(id));
                OAuthSettings provider = OAuthUtil.getSettingsFromCache(feature.getPid());
                // Authorization-code flow with form_post, so the provider posts the result to the
                // feature's redirect URL. The state value separates test runs from real logins; its random
                // part, kept in the session, lets the response handler match the answer to this session.
                AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                        new ResponseType(ResponseType.Value.CODE),
                        new ClientID(provider.getClientID())
                ).endpointURI(URI.create(provider.getEndpointURL())).responseMode(ResponseMode.FORM_POST).redirectionURI(URI.create(feature.getFeatureRedirectURL())).scope(Scope.parse(feature.getScope())).state(new State((test ? "TEST_AUTHENTICATION." : "AUTHENTICATION.") + new State().getValue()));
                AuthorizationRequest authzRequest = builder.build();
                // toURI puts the request's parameters into the query string of the provider's
                // endpoint URI; that URI is the redirect target.
                URI uri = authzRequest.toURI();
                // getSession() creates a session if none exists. The provider name and the state are
                // stored before the redirect is sent.
                HttpSession session = request.getSession();
                session.setAttribute("providerName", provider.getName());
                session.setAttribute("oauthState", authzRequest.getState().getValue());
                response.sendRedirect(uri.toString());
            }
        }
        catch (Exception e)
        {
            // Nothing is rethrown. The client gets an SDPAPIException 4004 response, and the cause
            // is only in the log.
            LOGGER.log(Level.SEVERE, "Exception occurred while processing OAuth login request", e);
            AuthenticationUtil.writeResponse(response, new SDPAPIException(4004));
        }
    }
}

/*
 * Prepares the session before handing a SAML login request to the inherited servlet. The popupAuth
 * and inTeams request flags are copied into session attributes. Mobile-app requests must carry an
 * RSA public key: a missing key gets error 4510 asking for an app upgrade, an unparsable one
 * redirects to the app's SAML endpoint with error 4001, and a valid one is kept in the session as
 * Pre-Auth-Public-Key.
 */
package com.calvodex.servicedesk.authentication.saml.servlet;

import com.adventnet.authentication.saml.SamlRequestServelt;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.authentication.util.RSAUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.MobileAppUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SDSamlRequestServlet extends SamlRequestServelt {
    private static final Logger LOGGER = Logger.getLogger(SDSamlRequestServlet.class.getName());
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Flags are set only when the parameter is exactly "true"; otherwise any value already in
        // the session is left as it is.
        if (String.valueOf(true).equals(request.getParameter("popupAuth"))) {
            request.getSession().setAttribute("popupAuth", true);
        }
        if (String.valueOf(true).equals(request.getParameter("inTeams"))) {
            request.getSession().setAttribute("inTeams", true);
        }
        if (AuthenticationUtil.isRequestFromMobileApp(request)){
            try {
                String rsaPublicKey =  request.getParameter("public_key");
                // An empty key is treated the same as an absent one.
                if(rsaPublicKey == null || rsaPublicKey.isEmpty() ) {
                    SDPAPIException exception = new SDPAPIException(4510, new JSONObject().put("message", "Please upgrade your mobile application to continue"));
                    AuthenticationUtil.writeHiddenDiv(AuthenticationUtil.getV3JsonAndStatus(exception), response);
                    return;
                }
                // for format and validity check
                RSAUtil.getPublicKey(rsaPublicKey);
                // The key is stored only after parsing succeeded, since a parse failure jumps
                // straight to the catch.
                request.getSession().setAttribute("Pre-Auth-Public-Key",rsaPublicKey);
            }catch (Exception e){
                // Any exception in this block ends here, including one from writing the 4510
                // reply.
                LOGGER.log(Level.SEVERE,"Invalid Public Key: " , e);
                String redirect = AuthenticationUtil.constructFailureRedirectForMobile(MobileAppUtil.getAppSamlEndpoint(), new SDPAPIException(4001, "public_key"));
                response.sendRedirect(redirect);
                return;
            }
        }
        // Reached only when no mobile-specific reply was sent; both early returns skip the
        // inherited SAML handling.
        super.service(request, response);
    }


}

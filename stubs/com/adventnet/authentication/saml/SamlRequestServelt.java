// Stands in for the platform's SAML sign-in, service-provider side: sends the browser to the identity provider
// (the login URL of the primary SAMLIdP row, else the setting sdp.saml.idp.url) with a SAML 2.0 AuthnRequest
// (HTTP-Redirect binding); the request's ID stays in the session for the response to answer.
package com.adventnet.authentication.saml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SamlRequestServelt extends HttpServlet {

    public static final String REQUEST_ID = "SAML_REQUEST_ID";

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String idpUrl = idpLoginUrl();
        String id = "_" + UUID.randomUUID();
        String xml = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"" + id + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\" Destination=\"" + escape(idpUrl) + "\""
                + " ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" AssertionConsumerServiceURL=\"" + escape(acsUrl(request)) + "\">"
                + "<saml:Issuer>" + escape(spEntityId(request)) + "</saml:Issuer>"
                + "<samlp:NameIDPolicy AllowCreate=\"true\"/></samlp:AuthnRequest>";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        request.getSession().setAttribute(REQUEST_ID, id);
        String target = idpUrl + (idpUrl.contains("?") ? "&" : "?") + "SAMLRequest="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(bytes.toByteArray()), StandardCharsets.UTF_8);
        String relayState = request.getParameter("RelayState");
        if (relayState != null) {
            target += "&RelayState=" + URLEncoder.encode(relayState, StandardCharsets.UTF_8);
        }
        response.sendRedirect(target);
    }

    /** The login URL of the primary identity provider configured, else the setting sdp.saml.idp.url. */
    static String idpLoginUrl() {
        Object url = configured("SAMLIdP", "LOGIN_URL", new Criteria(Column.getColumn("SAMLIdP", "IS_PRIMARY"), true, QueryConstants.EQUAL));
        return url != null ? url.toString() : System.getProperty("sdp.saml.idp.url", "http://localhost:" + System.getProperty("sdp.port", "8080") + "/saml/idp");
    }

    /** The value of the first configured row, or null. */
    private static Object configured(String table, String column, Criteria criteria) {
        try {
            DataObject rows = DataAccess.get(table, criteria);
            return rows.isEmpty() ? null : rows.getFirstValue(table, column);
        } catch (Exception e) {
            return null;
        }
    }

    /** This service provider's name (setting sdp.saml.sp.entityid; default the server's base URL). */
    static String spEntityId(HttpServletRequest request) {
        return System.getProperty("sdp.saml.sp.entityid", request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort());
    }

    /** Where the provider posts its response (the ACS URL set in SAMLSP, else setting sdp.saml.acs.url; default /SamlResponseServlet of this server). */
    static String acsUrl(HttpServletRequest request) {
        Object url = configured("SAMLSP", "ACS_URL", null);
        return url != null ? url.toString() : System.getProperty("sdp.saml.acs.url", request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/SamlResponseServlet");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}

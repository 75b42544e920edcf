// Stands in for the platform's SAML sign-in, service-provider side: reads the identity provider's SAML 2.0 Response
// (the SAMLResponse parameter, Base64) and signs the session in or refuses. The response must report success, answer
// the session's AuthnRequest, be inside its validity time, be meant for this service provider and carry a NameID;
// when the setting sdp.saml.idp.certificate names the provider's X.509 certificate file, it must also be signed
// with it. A refusal leaves SAML_errorCode in the session.
package com.adventnet.authentication.saml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.iam.security.SecurityUtil;

public class SamlResponseServelt extends HttpServlet {

    private static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
    private static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HttpSession session = request.getSession();
        boolean signedIn = false;
        try {
            Auth auth = readResponse(request);
            session.setAttribute("saml", "true");
            Properties account = getAccountDetails(request, auth);
            signedIn = validateUserAccount(account.getProperty("userName"), account.getProperty("domain"), request, auth);
        } catch (SamlException e) {
            session.removeAttribute("saml");
            session.setAttribute("login_status", "failed");
            session.setAttribute("SAML_errorCode", e.getErrorCode());
        } catch (Exception e) {
            throw new ServletException(e);
        }
        String relayState = request.getParameter("RelayState");
        if (signedIn && relayState != null && relayState.startsWith("/") && !relayState.startsWith("//")) {
            response.sendRedirect(relayState);
        } else {
            response.sendRedirect(signedIn ? System.getProperty("sdp.login.success.url", "/") : "/");
        }
    }

    /** The local login of the assertion: userName the NameID, domain none. */
    protected Properties getAccountDetails(HttpServletRequest request, Auth auth) {
        Properties props = new Properties();
        props.setProperty("userName", auth.getNameId());
        props.setProperty("domain", "");
        return props;
    }

    /** Whether the login may sign in: it has an account. */
    protected boolean validateUserAccount(String loginName, String domain, HttpServletRequest request, Auth auth) throws Exception {
        return loginName != null && !AuthDBUtil.getAccountDO(loginName, "System", domain).isEmpty();
    }

    private Auth readResponse(HttpServletRequest request) throws Exception {
        String encoded = request.getParameter("SAMLResponse");
        if (encoded == null || encoded.isEmpty()) {
            throw new SamlException("No SAML response", 30);
        }
        Document doc;
        try (InputStream in = new ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded))) {
            doc = SecurityUtil.getDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new SamlException("Unreadable SAML response", 30);
        }
        Element root = doc.getDocumentElement();
        Element assertion = first(root, ASSERTION, "Assertion");
        Element status = first(root, PROTOCOL, "StatusCode");
        if (!PROTOCOL.equals(root.getNamespaceURI()) || !"Response".equals(root.getLocalName()) || status == null
                || !"urn:oasis:names:tc:SAML:2.0:status:Success".equals(status.getAttribute("Value")) || assertion == null) {
            throw new SamlException("The identity provider did not sign the user in", 31);
        }
        verifySignature(doc, root, assertion);
        Object requestId = request.getSession().getAttribute(SamlRequestServelt.REQUEST_ID);
        String inResponseTo = root.getAttribute("InResponseTo");
        if (requestId != null && !inResponseTo.isEmpty() && !requestId.equals(inResponseTo)) {
            throw new SamlException("The response answers another request", 33);
        }
        Element conditions = first(assertion, ASSERTION, "Conditions");
        if (conditions != null) {
            Instant now = Instant.now();
            String notBefore = conditions.getAttribute("NotBefore");
            String notOnOrAfter = conditions.getAttribute("NotOnOrAfter");
            if ((!notBefore.isEmpty() && now.plusSeconds(60).isBefore(Instant.parse(notBefore)))
                    || (!notOnOrAfter.isEmpty() && !now.minusSeconds(60).isBefore(Instant.parse(notOnOrAfter)))) {
                throw new SamlException("The assertion is not valid now", 34);
            }
            NodeList audiences = conditions.getElementsByTagNameNS(ASSERTION, "Audience");
            boolean meant = audiences.getLength() == 0;
            for (int i = 0; i < audiences.getLength(); i++) {
                meant |= SamlRequestServelt.spEntityId(request).equals(audiences.item(i).getTextContent().trim());
            }
            if (!meant) {
                throw new SamlException("The assertion is meant for another service provider", 35);
            }
        }
        Element nameId = first(assertion, ASSERTION, "NameID");
        if (nameId == null || nameId.getTextContent().trim().isEmpty()) {
            throw new SamlException("The assertion names no user", 36);
        }
        Map<String, List<String>> attributes = new LinkedHashMap<>();
        NodeList list = assertion.getElementsByTagNameNS(ASSERTION, "Attribute");
        for (int i = 0; i < list.getLength(); i++) {
            Element attribute = (Element) list.item(i);
            List<String> values = new ArrayList<>();
            NodeList valueNodes = attribute.getElementsByTagNameNS(ASSERTION, "AttributeValue");
            for (int j = 0; j < valueNodes.getLength(); j++) {
                values.add(valueNodes.item(j).getTextContent().trim());
            }
            attributes.put(attribute.getAttribute("Name"), values);
        }
        String format = nameId.getAttribute("Format");
        Element authn = first(assertion, ASSERTION, "AuthnStatement");
        return new Auth(nameId.getTextContent().trim(), format.isEmpty() ? "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" : format,
                authn == null ? null : authn.getAttribute("SessionIndex"), attributes);
    }

    /** With a provider certificate set, the Response or the Assertion must carry a valid signature of itself. */
    private static void verifySignature(Document doc, Element root, Element assertion) throws Exception {
        String certificateFile = System.getProperty("sdp.saml.idp.certificate");
        if (certificateFile == null || certificateFile.isEmpty()) {
            return;
        }
        X509Certificate certificate;
        try (InputStream in = Files.newInputStream(Paths.get(certificateFile))) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        for (Element signed : new Element[]{root, assertion}) {
            if (signed.hasAttribute("ID")) {
                signed.setIdAttribute("ID", true);
            }
        }
        for (Element signed : new Element[]{root, assertion}) {
            for (org.w3c.dom.Node n = signed.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && XMLSignature.XMLNS.equals(n.getNamespaceURI()) && "Signature".equals(n.getLocalName())) {
                    DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), n);
                    XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
                    List<?> references = signature.getSignedInfo().getReferences();
                    if (signature.validate(context) && references.size() == 1
                            && ("#" + signed.getAttribute("ID")).equals(((Reference) references.get(0)).getURI())) {
                        return;
                    }
                }
            }
        }
        throw new SamlException("The response is not signed by the identity provider", 32);
    }

    private static Element first(Element parent, String namespace, String name) {
        NodeList list = parent.getElementsByTagNameNS(namespace, name);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }
}

/*
 * Keeps the SAML sign-on configuration in the database and answers requests about it. The request
 * helpers take an identity provider id from request parameters and fall back to the row marked
 * IS_PRIMARY. Claim lookups translate a service-desk field name into the IdP attribute name
 * through that provider's SAMLFieldMap rows, then read the attribute's first value. The
 * service-provider side is the first SAMLSP row, which holds the generated certificate, the
 * private key and the ACS URL; the entity id and default ACS URL come from system properties.
 * Enabling SAML requires at least one identity provider, and every status change writes
 * LoginConfig plus an admin audit entry.
 */
package com.calvodex.servicedesk.authentication.saml.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.LoginConfigUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import static com.calvodex.sdpod.v3api.utils.CommonDOUtil.eq;

/**
 * SAML single sign-on settings: the identity providers (SAMLIdP), this server as service provider
 * (SAMLSP: entity id, ACS URL, certificate), the claim map (SAMLFieldMap) and the on/off switch
 * (LoginConfig SAML/ENABLED).
 */
public class SDPSamlUtil {

    /**
     * One shared instance; the class has no instance fields, so its methods depend only on the
     * database and on system properties.
     */
    private static final SDPSamlUtil INSTANCE = new SDPSamlUtil();

    public static SDPSamlUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the id of the first row whose IS_PRIMARY is true and throws when there is none, so
     * each request helper below also fails when no numeric id parameter is sent.
     */
    public static long getPrimaryIdpId() throws Exception {
        DataObject dobj = DataAccess.get("SAMLIdP", eq("SAMLIdP", "IS_PRIMARY", true));
        if (dobj.isEmpty()) {
            throw new Exception("No primary SAML identity provider is configured");
        }
        return (Long) dobj.getFirstRow("SAMLIdP").get("ID");
    }

    /**
     * Reads the provider's SAMLFieldMap rows from the database on every call. It maps each
     * service-desk field name to {value: IdP attribute name, import: flag}; import is true only
     * when the column holds Boolean TRUE, so null reads as false. When two rows share a field
     * name, the row read last wins.
     */
    public static JSONObject getSamlFieldMapFromCache(long idpId) throws Exception {
        DataObject dobj = DataAccess.get("SAMLFieldMap", eq("SAMLFieldMap", "IDP_ID", idpId));
        JSONObject map = new JSONObject();
        for (Iterator<?> it = dobj.getRows("SAMLFieldMap"); it.hasNext();) {
            Row row = (Row) it.next();
            map.put((String) row.get("SDFIELDNAME"), new JSONObject().put("value", row.get("IDPFIELDNAME")).put("import", Boolean.TRUE.equals(row.get("IMPORT"))));
        }
        return map;
    }

    /**
     * Falls back to the field name itself when the field is unmapped or its mapping has no value;
     * for example, an unmapped "email" is looked up as the attribute "email".
     */
    public static String getIdpFieldName(long idpId, String fieldName) throws Exception {
        JSONObject field = getSamlFieldMapFromCache(idpId).optJSONObject(fieldName);
        return field == null ? fieldName : field.optString("value", fieldName);
    }

    /** The first value of the claim mapped to the field; a missing claim throws. */
    public static String getIdpClaimValue(long idpId, Map<String, List<String>> attributes, String fieldName) throws Exception {
        // Only the first value of a multi-valued attribute is returned; a null or empty list
        // counts as missing.
        List<String> values = attributes.get(getIdpFieldName(idpId, fieldName));
        if (values == null || values.isEmpty()) {
            throw new Exception("Claim not found for " + fieldName);
        }
        return values.get(0);
    }

    /** As above for the IdP of the given SP; when not mandatory, a missing claim gives null. */
    public String getIdpClaimValue(Long spId, long idpId, Map<String, List<String>> attributes, String fieldName, boolean mandatory) throws Exception {
        // spId is used as the provider id only when a SAMLIdP row with that id exists; otherwise,
        // including when it is null, idpId is used. For example, spId 7 with no row 7 and idpId 3
        // maps the field through provider 3.
        long id = spId != null && !DataAccess.get("SAMLIdP", eq("SAMLIdP", "ID", spId)).isEmpty() ? spId : idpId;
        List<String> values = attributes.get(getIdpFieldName(id, fieldName));
        if (values == null || values.isEmpty()) {
            if (mandatory) {
                throw new Exception("Claim not found for " + fieldName);
            }
            return null;
        }
        return values.get(0);
    }

    /**
     * Returns the first listed parameter whose value is all digits. A value such as "abc" is
     * skipped and the next name is tried, and null comes back when none qualifies. A digit string
     * too long for a long makes Long.valueOf throw NumberFormatException.
     */
    private static Long paramAsLong(HttpServletRequest request, String... names) {
        for (String name : names) {
            String value = request.getParameter(name);
            if (value != null && value.matches("\\d+")) {
                return Long.valueOf(value);
            }
        }
        return null;
    }

    public long getIdpId(HttpServletRequest request) throws Exception {
        // RelayState is tried last, so idpId or idp_id wins when either is present; with no
        // numeric parameter the primary provider is used.
        Long id = paramAsLong(request, "idpId", "idp_id", "RelayState");
        return id != null ? id : getPrimaryIdpId();
    }

    public Long getSpId(HttpServletRequest request) throws Exception {
        // Without a numeric spId or sp_id, this returns the primary identity provider's id.
        Long id = paramAsLong(request, "spId", "sp_id");
        return id != null ? id : getPrimaryIdpId();
    }

    public Long getIdFromRequest(HttpServletRequest request) throws Exception {
        // Tries id before spId, then falls back to the primary provider.
        Long id = paramAsLong(request, "id", "spId");
        return id != null ? id : getPrimaryIdpId();
    }

    public Long getAccountIDFromLoginDomain(String domain) throws Exception {
        if (domain == null) {
            return null;
        }
        // No match, or a null domain, gives null; when several providers share the domain, the
        // account of the first row read is returned.
        DataObject dobj = DataAccess.get("SAMLIdP", new Criteria(Column.getColumn("SAMLIdP", "LOGIN_DOMAIN"), domain, QueryConstants.EQUAL, false));
        return dobj.isEmpty() ? null : (Long) dobj.getFirstRow("SAMLIdP").get("ACCOUNT_ID");
    }

    public Long getAccountIDFromSpId(Long spId) throws Exception {
        DataObject dobj = DataAccess.get("SAMLIdP", eq("SAMLIdP", "ID", spId));
        // Null when no provider has that id.
        return dobj.isEmpty() ? null : (Long) dobj.getFirstRow("SAMLIdP").get("ACCOUNT_ID");
    }

    /** Adds or updates the identity provider from the request's parameters and answers with its id. */
    public void addIdP(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Without an id a fresh data object is used, so a new row is added. An id that matches
        // nothing also leaves dobj empty, so a new row is added as well, while the audit entry
        // still says edit.
        Long id = paramAsLong(request, "id");
        DataObject dobj = id == null ? new WritableDataObject() : DataAccess.get("SAMLIdP", eq("SAMLIdP", "ID", id));
        Row row = dobj.isEmpty() ? new Row("SAMLIdP") : dobj.getFirstRow("SAMLIdP");
        // Pairs of request parameter and column; only parameters that are present are copied, so
        // an edit can change some columns and keep the rest.
        String[][] params = {{"name", "NAME"}, {"entity_id", "IDP_ENTITY_ID"}, {"login_url", "LOGIN_URL"}, {"logout_url", "LOGOUT_URL"},
            {"certificate", "CERTIFICATE"}, {"login_domain", "LOGIN_DOMAIN"}, {"nameid_format", "NAMEID_FORMAT"}};
        for (String[] param : params) {
            if (request.getParameter(param[0]) != null) {
                row.set(param[1], request.getParameter(param[0]));
            }
        }
        if (row.get("LOGIN_URL") == null || !String.valueOf(row.get("LOGIN_URL")).matches("https?://.+")) {
            throw new SDPAPIException(4001, "login_url");
        }
        if (dobj.isEmpty()) {
            // The first provider ever added becomes primary: IS_PRIMARY is true only when the
            // SAMLIdP table has no rows yet.
            row.set("IS_PRIMARY", DataAccess.get("SAMLIdP", null).isEmpty());
            dobj.addRow(row);
        } else {
            dobj.updateRow(row);
        }
        DataAccess.update(dobj);
        // The ID is read from the data object after the update, for use in both the audit entry
        // and the answer.
        Row saved = dobj.getFirstRow("SAMLIdP");
        // The audit entry records add or edit under saml_auth with the provider id and an empty
        // list of field changes.
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(new ArrayList<FieldDiff>(), null,
                AdminAuditHistoryUtil.getParamMapForAdminAudit(id == null ? "add" : "edit", "saml_auth", (Long) saved.get("ID"), null, null, null));
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(new JSONObject().put("status", "success").put("id", saved.get("ID")).toString());
    }

    private Row getSP() throws Exception {
        // Reads every SAMLSP row and uses the first one; null when the table is empty.
        DataObject dobj = DataAccess.get("SAMLSP", null);
        return dobj.isEmpty() ? null : dobj.getFirstRow("SAMLSP");
    }

    /** With "getCertificateContent" the certificate (PEM) or ""; otherwise "true" or "false" as one exists. */
    public String checkForCertificateExists(String what) throws Exception {
        Row sp = getSP();
        String certificate = sp == null ? null : (String) sp.get("CERTIFICATE");
        if ("getCertificateContent".equals(what)) {
            return certificate == null ? "" : certificate;
        }
        // Returns the text "true" or "false", which getInfoWarningMessages parses back.
        return String.valueOf(certificate != null);
    }

    /** Makes this server's key pair and self-signed certificate (with the JDK's keytool) and keeps them in SAMLSP. */
    public void generateCertificate() throws Exception {
        // The key store is written into a new temporary directory so it can be removed once it has
        // been loaded.
        File dir = Files.createTempDirectory("sdp-saml").toFile();
        File store = new File(dir, "sp.p12");
        // A one-off password for the temporary key store, written as hex from the bit pattern of a
        // random double.
        String password = Long.toHexString(Double.doubleToLongBits(Math.random()));
        // Runs keytool from the running JVM's java.home to make a 2048-bit RSA key valid for 3650
        // days, with the entity id as CN; standard error is merged into the output.
        Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", "sdp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + getEntityId(),
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", password, "-keypass", password).redirectErrorStream(true).start();
        // Fails when keytool runs longer than 60 seconds or exits non-zero; exitValue is only read
        // once waitFor has returned true, so it cannot throw for a process that is still running.
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new Exception("Certificate could not be generated");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, password.toCharArray());
        }
        // The alias sdp must match the -alias passed to keytool above.
        Certificate cert = keyStore.getCertificate("sdp");
        // The private key is kept in its encoded form and later stored as Base64 without line
        // breaks, while the certificate becomes PEM with 64-character lines.
        byte[] key = keyStore.getKey("sdp", password.toCharArray()).getEncoded();
        // The key store file is deleted before its directory, because a directory must be empty to
        // be removed.
        store.delete();
        dir.delete();
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----";
        DataObject dobj = DataAccess.get("SAMLSP", null);
        Row row = dobj.isEmpty() ? new Row("SAMLSP") : dobj.getFirstRow("SAMLSP");
        row.set("CERTIFICATE", pem);
        row.set("PRIVATE_KEY", Base64.getEncoder().encodeToString(key));
        // A new SAMLSP row also gets the default ACS URL; an existing row keeps the ACS URL it
        // already has.
        if (dobj.isEmpty()) {
            row.set("ACS_URL", getDefaultAcsUrl());
            dobj.addRow(row);
        } else {
            dobj.updateRow(row);
        }
        DataAccess.update(dobj);
    }

    private static String getServerUrl() {
        return System.getProperty("sdp.server.url", "http://localhost:" + System.getProperty("sdp.port", "8080"));
    }

    private static String getEntityId() {
        // The entity id is the server URL itself and is also used as the certificate's CN.
        return getServerUrl();
    }

    private static String getDefaultAcsUrl() {
        return getServerUrl() + "/SamlResponseServlet";
    }

    public JSONObject getSPProperties(SDResourceBundle bnd) throws Exception {
        // Passes no provider id, so relay_state is left out of the answer.
        return getSPProperties(bnd, null);
    }

    public JSONObject getSPProperties(SDResourceBundle bnd, Long idpId) throws Exception {
        Row sp = getSP();
        // A stored ACS URL takes precedence over the default one.
        String acsUrl = sp == null || sp.get("ACS_URL") == null ? getDefaultAcsUrl() : (String) sp.get("ACS_URL");
        JSONObject json = new JSONObject().put("entity_id", getEntityId()).put("acs_url", acsUrl)
                .put("certificate_exists", sp != null && sp.get("CERTIFICATE") != null);
        if (idpId != null) {
            // relay_state carries the provider id, which getIdpId reads back from the RelayState
            // parameter.
            json.put("relay_state", idpId);
        }
        return json;
    }

    public JSONObject getSamlProperties(long idpId, SDResourceBundle bnd) throws Exception {
        DataObject dobj = DataAccess.get("SAMLIdP", eq("SAMLIdP", "ID", idpId));
        // enabled reads LoginConfig SAML/ENABLED with false as the default, and
        // Boolean.TRUE.equals turns a null result into false.
        JSONObject json = new JSONObject().put("samlsp", getSPProperties(bnd, idpId)).put("enabled", Boolean.TRUE.equals(LoginConfigUtil.getLoginConfigBoolean("SAML", "ENABLED", Boolean.FALSE)));
        // An unknown id leaves samlidp out, while the SP properties and the switch are still
        // returned.
        if (!dobj.isEmpty()) {
            Row row = dobj.getFirstRow("SAMLIdP");
            JSONObject idp = new JSONObject();
            // Each IdP column becomes a lowercase key, with JSON null for empty columns, so the
            // answer holds every column of the row.
            for (Object column : row.getColumns()) {
                idp.put(((String) column).toLowerCase(), row.get((String) column) == null ? JSONObject.NULL : row.get((String) column));
            }
            json.put("samlidp", idp);
        }
        return json;
    }

    private void setSamlStatus(boolean enable) throws Exception {
        DataObject dobj = DataAccess.get("LoginConfig", eq("LoginConfig", "CATEGORY", "SAML").and(eq("LoginConfig", "PARAM_NAME", "ENABLED")));
        // Reuses the existing row or creates one; category and name are set in both cases.
        Row row = dobj.isEmpty() ? new Row("LoginConfig") : dobj.getFirstRow("LoginConfig");
        row.set("CATEGORY", "SAML");
        row.set("PARAM_NAME", "ENABLED");
        row.set("PARAM_VALUE", String.valueOf(enable));
        if (dobj.isEmpty()) {
            dobj.addRow(row);
        } else {
            dobj.updateRow(row);
        }
        DataAccess.update(dobj);
        // Every call adds an audit entry, even when the value does not change.
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(new ArrayList<FieldDiff>(), null,
                AdminAuditHistoryUtil.getParamMapForAdminAudit(enable ? "enable" : "disable", "saml_auth", null, null, null, null));
    }

    public void enableSaml(HttpServletRequest request, JSONObject status) throws Exception {
        // Enabling is refused when no identity provider exists: the message key saml.idp.none is
        // written into the caller's status object instead of throwing.
        if (DataAccess.get("SAMLIdP", null).isEmpty()) {
            status.put("status", "failure").put("message", "saml.idp.none");
            return;
        }
        setSamlStatus(true);
        status.put("status", "success").put("saml_enabled", true);
    }

    public void disableSaml(HttpServletRequest request, JSONObject status) throws Exception {
        // Disabling has no precondition.
        setSamlStatus(false);
        status.put("status", "success").put("saml_enabled", false);
    }

    /** Warnings about the sign-in setup: SAML on without a certificate, or together with OAuth sign-on. */
    public JSONObject getInfoWarningMessages() throws Exception {
        JSONObject messages = new JSONObject();
        // The certificate warning needs SAML to be on and no certificate in SAMLSP; an empty
        // result means no warnings.
        if (Boolean.TRUE.equals(LoginConfigUtil.getLoginConfigBoolean("SAML", "ENABLED", Boolean.FALSE)) && !Boolean.parseBoolean(checkForCertificateExists(null))) {
            messages.put("certificate", "saml.certificate.none");
        }
        // The second warning needs both SAML and OAuth sign-on to be on.
        if (Boolean.TRUE.equals(LoginConfigUtil.getLoginConfigBoolean("SAML", "ENABLED", Boolean.FALSE)) && AuthenticationUtil.isOAuthSsoEnabled()) {
            messages.put("oauth_sso", "saml.oauth.both.enabled");
        }
        return messages;
    }

    public void updateAcsUrl(String acsUrl) throws Exception {
        URI uri = acsUrl == null ? null : URI.create(acsUrl);
        if (uri == null || uri.getHost() == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            throw new SDPAPIException(4001, "acs_url");
        }
        DataObject dobj = DataAccess.get("SAMLSP", null);
        Row row = dobj.isEmpty() ? new Row("SAMLSP") : dobj.getFirstRow("SAMLSP");
        row.set("ACS_URL", acsUrl);
        // Without a SAMLSP row, a new one is made that holds only the ACS URL and no certificate.
        if (dobj.isEmpty()) {
            dobj.addRow(row);
        } else {
            dobj.updateRow(row);
        }
        DataAccess.update(dobj);
    }

    public JSONObject getHistoryForModule(String module, String sortOrder) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("AdminAuditHistory"));
        sq.addSelectColumn(Column.getColumn("AdminAuditHistory", "*"));
        sq.setCriteria(eq("AdminAuditHistory", "MODULE", module));
        // The sort is ascending by AUDITTIME only when sortOrder equals asc, ignoring case; null
        // or any other text gives the opposite order.
        sq.addSortColumn(new SortColumn(Column.getColumn("AdminAuditHistory", "AUDITTIME"), "asc".equalsIgnoreCase(sortOrder)));
        DataObject dobj = DataAccess.get(sq);
        JSONArray history = new JSONArray();
        // One JSON entry per audit row of the module; an unknown module gives an empty history
        // array.
        for (Iterator<?> it = dobj.getRows("AdminAuditHistory"); it.hasNext();) {
            Row row = (Row) it.next();
            history.put(new JSONObject().put("operation", row.get("OPERATION")).put("time", row.get("AUDITTIME"))
                    .put("user_id", row.get("USERID")).put("description", row.get("DESCRIPTION")).put("diff", row.get("DIFF")));
        }
        return new JSONObject().put("history", history);
    }
}

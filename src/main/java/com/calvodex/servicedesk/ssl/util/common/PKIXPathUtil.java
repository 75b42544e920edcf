package com.calvodex.servicedesk.ssl.util.common;

import java.io.File;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.FIPSUtil;

/**
 * Trust stores added for the certificates of outside servers, one per module (CustomTrustStore
 * MODULE_NAME, PATH, PASSWORD), and the reading of TLS failures.
 */
public class PKIXPathUtil {

    private static final PKIXPathUtil INSTANCE = new PKIXPathUtil();

    public enum ErrorCode {
        PKIX_FAILED, SSL_HANDSHAKE_FAILED, UNKNOWN_ERROR
    }

    public static PKIXPathUtil getInstance() {
        return INSTANCE;
    }

    private DataObject get(String module) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("CustomTrustStore"));
        sq.addSelectColumn(Column.getColumn("CustomTrustStore", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("CustomTrustStore", "MODULE_NAME"), module, QueryConstants.EQUAL));
        return DataAccess.get(sq);
    }

    public boolean isCustomTrustStoreConfigured(String module) throws Exception {
        DataObject dobj = get(module);
        return !dobj.isEmpty() && new File((String) dobj.getFirstRow("CustomTrustStore").get("PATH")).isFile();
    }

    /** {"module_name", "path", "password"} of the module's trust store. */
    public JSONObject fetchValuesForModuleName(String module) throws Exception {
        DataObject dobj = get(module);
        if (dobj.isEmpty()) {
            throw new IllegalArgumentException("No trust store for " + module);
        }
        Row row = dobj.getFirstRow("CustomTrustStore");
        return new JSONObject().put("module_name", module).put("path", row.get("PATH")).put("password", row.get("PASSWORD"));
    }

    /** Forgets the module's trust store and deletes its file; the params lose the trust store's entries. */
    public void removeCustomTrustStore(String module, JSONObject params) throws Exception {
        DataObject dobj = get(module);
        if (!dobj.isEmpty()) {
            new File((String) dobj.getFirstRow("CustomTrustStore").get("PATH")).delete();
            DataAccess.delete(new Criteria(Column.getColumn("CustomTrustStore", "MODULE_NAME"), module, QueryConstants.EQUAL));
        }
        if (params != null) {
            params.remove("truststore_path");
            params.remove("truststore_password");
        }
    }

    /** What a TLS failure was: the certificate path not trusted, another handshake failure, or something else. */
    public ErrorCode checkForSSLHandshakeExceptionInFIPSMode(Exception exception) {
        ErrorCode code = ErrorCode.UNKNOWN_ERROR;
        for (Throwable t = exception; t != null; t = t.getCause()) {
            if (t instanceof CertPathBuilderException || t instanceof CertPathValidatorException || String.valueOf(t.getMessage()).contains("PKIX path")) {
                return ErrorCode.PKIX_FAILED;
            }
            if (t instanceof SSLHandshakeException) {
                code = ErrorCode.SSL_HANDSHAKE_FAILED;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return code;
    }

    /** In FIPS mode, whether the failure is a TLS failure other than the given kind. */
    public boolean detectSSLHandshakeErrorFIPS(ErrorCode other, boolean unused, Exception exception) {
        return FIPSUtil.isFIPSModeEnabled() && checkForSSLHandshakeExceptionInFIPSMode(exception) != other;
    }
}

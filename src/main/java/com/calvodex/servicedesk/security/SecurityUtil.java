package com.calvodex.servicedesk.security;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

/**
 * Input cleaning, the server's RSA key (SecurityKeys "RSA_PRIVATE_KEY", made on first use) for the
 * values the browser sends encrypted, the CSP nonce of a request and the attachment types (AttachmentExtensions).
 */
public class SecurityUtil {

    private static final SecurityUtil INSTANCE = new SecurityUtil();
    private static final Logger LOGGER = Logger.getLogger(SecurityUtil.class.getName());
    private static final SecureRandom RANDOM = new SecureRandom();

    private Map<String, String> attachmentConfigAtStart;

    public static SecurityUtil getInstance() {
        return INSTANCE;
    }

    public static void logRemoteCommand(String purpose, String command) {
        LOGGER.log(Level.INFO, "Remote command for {0}: {1}", new Object[]{purpose, command});
    }

    /** A file name without path parts: separators and ".." are removed. */
    public String removeDirectoryTraversalChars(String name) {
        return name == null ? null : name.replace("..", "").replaceAll("[/\\\\:]", "");
    }

    /** The characters a shell treats specially are removed. */
    public String removeOSCommandInjectionChars(String value) {
        return value == null ? null : value.replaceAll("[;&|`$<>(){}\\[\\]!\\r\\n'\"\\\\*?~]", "");
    }

    /** Only what a host, port, protocol or plain search text holds is kept: letters, digits, '.', '-', '_', ':' and spaces. */
    public String removeURLCharacters(String value) {
        return value == null ? null : value.replaceAll("[^\\p{L}\\p{N}.\\-_: ]", "");
    }

    /** Passwords and user info in URLs and connection strings are masked. */
    public String getMaskedContent(String content) {
        if (content == null) {
            return null;
        }
        return content.replaceAll("(?i)((?:password|pwd|passwd|secret)\\s*[=:]\\s*)[^;&,\\s]*", "$1*****")
                .replaceAll("(//)[^/@\\s]+@", "$1*****@");
    }

    /** The SameSite attribute of the session cookie (setting sdp.cookie.samesite, default Lax); Lax when None would go on an insecure cookie. */
    public String getSameSiteValue(boolean secure) {
        String value = System.getProperty("sdp.cookie.samesite", "Lax");
        return "None".equalsIgnoreCase(value) && !secure && !Boolean.getBoolean("sdp.https") ? "Lax" : value;
    }

    public String getCSPNonce(HttpServletRequest request) {
        Object nonce = request.getAttribute("sdpNonce");
        if (nonce == null) {
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            nonce = Base64.getEncoder().encodeToString(bytes);
            request.setAttribute("sdpNonce", nonce);
        }
        return (String) nonce;
    }

    /** The allowed attachment extensions with their MIME types. */
    public Map<String, String> getExtnVsMimeTypeList() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("AttachmentExtensions"));
        sq.addSelectColumn(Column.getColumn("AttachmentExtensions", "*"));
        DataObject dobj = DataAccess.get(sq);
        Map<String, String> map = new LinkedHashMap<>();
        for (Iterator<?> it = dobj.getRows("AttachmentExtensions"); it.hasNext();) {
            Row row = (Row) it.next();
            map.put((String) row.get("EXTENSION"), (String) row.get("MIME_TYPE"));
        }
        return map;
    }

    /** Whether the attachment types differ from what they were when this server first read them (a restart applies them). */
    public synchronized boolean isAttachmentConfigChanged() throws Exception {
        Map<String, String> current = getExtnVsMimeTypeList();
        if (attachmentConfigAtStart == null) {
            attachmentConfigAtStart = current;
        }
        return !attachmentConfigAtStart.equals(current);
    }

    /** The server's RSA key pair as stored (SecurityKeys RSA_PRIVATE_KEY, RSA_PUBLIC_KEY; Base64), made when there is none. */
    private synchronized Map<String, String> getKeyPair() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("SecurityKeys"));
        sq.addSelectColumn(Column.getColumn("SecurityKeys", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("SecurityKeys", "NAME"), new String[]{"RSA_PRIVATE_KEY", "RSA_PUBLIC_KEY"}, QueryConstants.IN));
        DataObject dobj = DataAccess.get(sq);
        Map<String, String> keys = new LinkedHashMap<>();
        for (Iterator<?> it = dobj.getRows("SecurityKeys"); it.hasNext();) {
            Row row = (Row) it.next();
            keys.put((String) row.get("NAME"), (String) row.get("VALUE"));
        }
        if (keys.isEmpty()) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            keys.put("RSA_PRIVATE_KEY", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
            keys.put("RSA_PUBLIC_KEY", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
            WritableDataObject rows = new WritableDataObject();
            for (Map.Entry<String, String> key : keys.entrySet()) {
                Row row = new Row("SecurityKeys");
                row.set("NAME", key.getKey());
                row.set("VALUE", key.getValue());
                rows.addRow(row);
            }
            DataAccess.add(rows);
        }
        return keys;
    }

    /** The server's RSA public key (X.509, Base64) that clients encrypt values with. */
    public String getPublicKey() throws Exception {
        return getKeyPair().get("RSA_PUBLIC_KEY");
    }

    private PrivateKey getPrivateKey() throws Exception {
        byte[] encoded = Base64.getDecoder().decode(getKeyPair().get("RSA_PRIVATE_KEY"));
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    private byte[] rsaDecrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, getPrivateKey());
        return cipher.doFinal(Base64.getDecoder().decode(base64));
    }

    /** A value the browser encrypted (Base64) with the server's RSA public key. */
    public String decryptDataWithRSA(String encrypted) throws Exception {
        if (encrypted == null || encrypted.isEmpty()) {
            return encrypted;
        }
        return new String(rsaDecrypt(encrypted), StandardCharsets.UTF_8);
    }

    /** A value encrypted with AES-CBC whose key came RSA-encrypted (keyEnc) and whose IV is Base64. */
    public String decryptAES(String encrypted, String keyEnc, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsaDecrypt(keyEnc), "AES"), new IvParameterSpec(Base64.getDecoder().decode(iv)));
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }
}

package com.calvodex.servicedesk.v3api.utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Download keys of files: "{module}|{fileId}|{userId}|{expiry}" signed with HMAC-SHA256 under the
 * setting sdp.file.token.secret (a random secret of this run when unset).
 */
public class FileInfoUtil {

    private static final FileInfoUtil INSTANCE = new FileInfoUtil();
    private static final byte[] RANDOM_SECRET = new SecureRandom().generateSeed(32);

    public static FileInfoUtil getInstance() {
        return INSTANCE;
    }

    static String sign(String payload) throws Exception {
        String secret = System.getProperty("sdp.file.token.secret");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret == null ? RANDOM_SECRET : secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    }

    /** A key for the file valid until expiryTime (-1: never ends); a null user makes it usable without a login. */
    public String getFileToken(String moduleToken, Long fileId, Long userId, Long expiryTime) throws Exception {
        String payload = moduleToken + "|" + fileId + "|" + (userId == null ? "" : userId) + "|" + expiryTime;
        return Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + sign(payload);
    }
}

package com.calvodex.servicedesk.authentication.util;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Reads an RSA public key sent as Base64 (X.509, with or without PEM armour); a bad key throws.
 */
public class RSAUtil {

    public static PublicKey getPublicKey(String key) throws Exception {
        String base64 = key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }
}

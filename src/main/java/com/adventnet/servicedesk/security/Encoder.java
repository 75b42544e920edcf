/*
 * Decodes Base64 text, trimmed of surrounding whitespace, into a UTF-8 string; null input gives
 * null.
 */
package com.adventnet.servicedesk.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stored credentials are kept Base64-encoded.
 */
public class Encoder {

    public static String convertFromBase(String encoded) {
        return encoded == null ? null : new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    }
}

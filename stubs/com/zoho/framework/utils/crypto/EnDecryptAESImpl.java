// Stands in for the platform's crypto utility: AES-GCM encryption with javax.crypto, the key derived (PBKDF2) from
// the setting sdp.crypto.key, or from the key text the caller gives when that setting is not set.
package com.zoho.framework.utils.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EnDecryptAESImpl {

    private final int iterations;
    private final int keyLength;

    /** iterations of the key derivation, and the key length in bits (128, 192 or 256). */
    public EnDecryptAESImpl(int iterations, int keyLength) {
        this.iterations = iterations;
        this.keyLength = keyLength;
    }

    /** Base64 of salt (16 bytes), IV (12 bytes) and the cipher text. */
    public String encrypt(String plainText, String key) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        random.nextBytes(salt);
        random.nextBytes(iv);
        char[] password = System.getProperty("sdp.crypto.key", key).toCharArray();
        byte[] secret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password, salt, iterations, keyLength)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(salt.length + iv.length + cipherText.length)
                .put(salt).put(iv).put(cipherText).array());
    }
}

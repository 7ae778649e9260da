/*
 * Encrypts small byte arrays with an RSA public key. loadPublicKey turns a Base64
 * SubjectPublicKeyInfo string into a key, and encrypt applies PKCS#1 v1.5 padding to the data.
 */
package com.peldelia.gamelunesdk.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with the game's public key.
 */
public class RsaUtil {

    /**
     * Reads a Base64 X.509 (SubjectPublicKeyInfo) RSA public key.
     */
    public static PublicKey loadPublicKey(String publicKey) throws Exception {
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
    }

    public static byte[] encrypt(byte[] data, PublicKey publicKey) throws Exception {
        // A new Cipher is created per call, so no cipher state is shared between threads. PKCS#1
        // v1.5 padding limits the input to the key length in bytes minus 11. For example, a
        // 2048-bit key accepts at most 245 bytes and yields 256; longer input throws.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }
}

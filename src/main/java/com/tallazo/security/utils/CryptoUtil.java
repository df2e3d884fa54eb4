/*
 * Encrypts strings to single-line Base64 text and decrypts that text back, through the AES helpers
 * in ConvertUtils with a fixed key and salt held in static fields. Both methods print any
 * exception and return null rather than throwing, so callers must check for null.
 */
package com.tallazo.security.utils;

import android.util.Base64;

import com.tallazo.security.ui.ConvertUtils;

public class CryptoUtil {
    private static final byte[] keyBytes = "PLACEHOLDER_KEY_0123456789ABCDEF".getBytes();
    private static final byte[] saltBytes = "PLACEHOLDER_SALT".getBytes();

    public static String decrypt(String ciphertext){
        try{
            byte[] cipherBytes = Base64.decode(ciphertext, Base64.DEFAULT);
            byte[] plainBytes = ConvertUtils.aesDecrypt(saltBytes, keyBytes, cipherBytes);
            return plainBytes == null ? null : new String(plainBytes, "UTF-8");
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }
    public static String encrypt(String plaintext){
        try{
            byte [] plainBytes = plaintext.getBytes();
            byte [] cipherBytes = ConvertUtils.aesEncrypt(saltBytes, keyBytes, plainBytes);
            cipherBytes = Base64.encode(cipherBytes, Base64.DEFAULT);
            String encrypted = new String(cipherBytes);
            // Base64.DEFAULT breaks the output into lines, so the line breaks are removed to give
            // a one-line token; decrypt's Base64.decode reads the text with or without them.
            encrypted = encrypted.replace("\n", "");
            encrypted = encrypted.replace("\r", "");
            return encrypted.trim();
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }
}

/*
 * Decrypts a server-issued token and merges a fresh token with a stored one segment by segment.
 */
package com.welteren.gcd10000.core.recording;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * OBS 平台令牌：服务器在响应头 token 里给出 Base64(AES/ECB/PKCS5Padding(明文))，
 * AES 密钥为 MD5(key 的 UTF-8)；明文令牌由 "-" 分成几段。
 */
public class TokenCrypto {

    public static String decrypt(String cipherText, String key) throws Exception {
        // MD5 yields 16 bytes, so the cipher is always AES-128 whatever the length of key.
        byte[] aesKey = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        // Bad Base64, padding or key surfaces as an exception, which the caller must handle.
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    /**
     * 用新令牌更新旧令牌：逐段取新令牌的值，新令牌没有的后续段沿用旧令牌。
     */
    public static String combineToken(String oldToken, String newToken) {
        // Limit -1 keeps trailing empty segments, so "a-b-" counts as three parts.
        String[] oldParts = oldToken.split("-", -1);
        String[] newParts = newToken.split("-", -1);
        StringBuilder sb = new StringBuilder(newToken);
        // Old "a-b-c-d" with new "x-y" gives "x-y-c-d". When new has as many parts or more, the
        // loop doesn't run and new comes back as is.
        for (int i = newParts.length; i < oldParts.length; i++) {
            sb.append('-').append(oldParts[i]);
        }
        return sb.toString();
    }
}

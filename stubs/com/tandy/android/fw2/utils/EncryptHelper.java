// Stand-in for com.tandy.android.fw2.utils.EncryptHelper (outside library com.tandy.android.fw2).
package com.tandy.android.fw2.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 加解密，密文以 Base64(NO_WRAP) 表示；失败时返回 null
 */
public class EncryptHelper {

    public static String encryptByDesWithBase64(String data, String key) {
        try {
            byte[] result = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception e) {
            DebugLog.e(e.toString());
            return null;
        }
    }

    public static String decryptByDESWithBase64(String data, String key) {
        try {
            byte[] result = getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.NO_WRAP));
            return new String(result, StandardCharsets.UTF_8);
        } catch (Exception e) {
            DebugLog.e(e.toString());
            return null;
        }
    }

    private static Cipher getCipher(int mode, String key) throws Exception {
        DESKeySpec keySpec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
        return cipher;
    }
}

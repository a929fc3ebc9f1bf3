package com.telvotec.nationale.core.basecore;

import android.os.Bundle;
import android.util.Log;

import com.telvotec.nationale.core.LocalDatabase;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the payload of an encrypted message with the current key (from ENC_SETTINGS):
 * "method" is the javax.crypto transformation, "enckey" the key's bytes in hex.
 */
public class PayloadDecryptor {

    public PayloadDecryptor() {
    }

    /**
     * The decrypted text, or null when there is no current key or the payload does not decrypt with it.
     */
    public String decrypt(String hex, long queueId) {
        try {
            LocalDatabase localDatabase = new LocalDatabase(NationaleApplication.instance);
            Bundle encKey = localDatabase.getEncKey();
            localDatabase.close();
            if (encKey == null) {
                Log.w("Nationale", "no encryption key for queue row " + queueId);
                return null;
            }
            String method = encKey.getString("method");
            Cipher cipher = Cipher.getInstance(method);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hexToBytes(encKey.getString("enckey")), method.split("/")[0]));
            return new String(cipher.doFinal(hexToBytes(hex)), "UTF-8");
        } catch (Exception err) {
            Log.w("Nationale", "cannot decrypt queue row " + queueId + ": " + err);
            return null;
        }
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}

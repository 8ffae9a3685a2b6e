/*
 * Encrypts and decrypts byte arrays with AES in GCM mode. seal returns the random IV together with
 * the ciphertext, so open can later be called with the same key.
 */
package ru.zennoza.study;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Vault {
    static byte[][] seal(byte[] key, byte[] plain) throws Exception {
        byte[] iv = new byte[12];
        // A fresh 12-byte IV is made on every call, and open needs this exact IV. The doFinal
        // output carries the 128-bit tag after the ciphertext, so open throws if the key, IV or
        // data differ.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, iv));
        return new byte[][]{iv, cipher.doFinal(plain)};
    }

    static byte[] open(byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, iv));
        return cipher.doFinal(data);
    }
}

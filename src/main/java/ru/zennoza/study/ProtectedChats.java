/*
 * Keeps chat text per id encrypted with AES-GCM in the "protected_chats" preferences, using a key
 * held in the Android Keystore, and moves entries over from the plain "ai_chats" preferences.
 * read, write and delete are synchronized on the class, so a migration inside read cannot
 * interleave with another write. Each stored value is JSON holding a base64 iv and data, and the
 * id is fed in as associated data, so a value copied under another id fails to decrypt.
 */
package ru.zennoza.study;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class ProtectedChats {
    private static final String KEY_ALIAS = "seniku-chats-v1";

    /**
     * The key is generated inside the Keystore on the first call under KEY_ALIAS and is looked up
     * by that alias on later calls.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(KEY_ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(KEY_ALIAS, null);
    }

    static synchronized String read(Context context, String id) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("protected_chats", Context.MODE_PRIVATE);
        String encrypted = preferences.getString(id, "");
        // With no encrypted entry, a plaintext legacy entry is re-encrypted through write, which
        // also removes it from ai_chats; with neither entry, the empty string is returned.
        if (encrypted.isEmpty()) {
            String legacy = context.getSharedPreferences("ai_chats", Context.MODE_PRIVATE).getString(id, "");
            if (!legacy.isEmpty()) write(context, id, legacy);
            return legacy;
        }
        JSONObject item = new JSONObject(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Base64.decode(item.getString("iv"), Base64.NO_WRAP)));
        cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
        return new String(cipher.doFinal(Base64.decode(item.getString("data"), Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
    }

    static synchronized void write(Context context, String id, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates a fresh one here, which is read back through
        // getIV and stored beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
        String encoded = new JSONObject()
                .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .put("data", Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP))
                .toString();
        // The encrypted copy is committed before the legacy one is removed, so a failure in
        // between leaves the chat in at least one store.
        if (!context.getSharedPreferences("protected_chats", Context.MODE_PRIVATE).edit()
                .putString(id, encoded).commit())
            throw new IOException("Не удалось сохранить чаты");
        if (!context.getSharedPreferences("ai_chats", Context.MODE_PRIVATE).edit()
                .remove(id).commit()) throw new IOException("Не удалось завершить перенос чатов");
    }

    static synchronized void delete(Context context, String id) throws Exception {
        // The second removal is skipped when the first commit fails.
        if (!context.getSharedPreferences("protected_chats", Context.MODE_PRIVATE).edit().remove(id).commit()
                || !context.getSharedPreferences("ai_chats", Context.MODE_PRIVATE).edit().remove(id).commit())
            throw new IOException("Не удалось удалить чаты");
    }
}

/*
 * Stores the signed-in account session as JSON text, encrypted with AES-GCM in app-private
 * SharedPreferences, with the key kept in the Android keystore. write checks the session and
 * encrypts it, saving the IV and ciphertext side by side. read reverses this using the saved IV.
 * Both methods are synchronized, so a read never sees a write that is half done.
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

final class AccountCredentials {
  private static final String ALIAS = "seniku-account-session-v1";

  /**
   * Creates the AES-GCM keystore key under ALIAS on first use and returns the existing key after
   * that, so every read and write in the app shares one key.
   */
  private static SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(ALIAS)) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(
        ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
      generator.generateKey();
    }
    return (SecretKey) store.getKey(ALIAS, null);
  }

  static synchronized String read(Context context) throws Exception {
    SharedPreferences preferences = context.getSharedPreferences("account_session", Context.MODE_PRIVATE);
    String encrypted = preferences.getString("data", "");
    // No stored data gives the text "null", the same marker write takes as sign-out.
    if (encrypted.isEmpty()) return "null";
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The IV saved beside the ciphertext at write time is reused here with a 128-bit
    // authentication tag, and doFinal fails if the data or IV has been altered.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(
      preferences.getString("iv", ""), Base64.NO_WRAP)));
    return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }

  static synchronized void write(Context context, String raw) throws Exception {
    SharedPreferences.Editor editor = context.getSharedPreferences("account_session", Context.MODE_PRIVATE).edit();
    // Sign-out clears the whole preferences file, both iv and data, and commit writes
    // synchronously so a failure can be raised.
    if (raw == null || raw.equals("null")) {
      if (!editor.clear().commit()) throw new IOException("Не удалось завершить вход");
      return;
    }
    // Reject sessions without a token or user id before storing them.
    JSONObject session = new JSONObject(raw);
    session.getString("token");
    session.getJSONObject("user").getString("id");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, so the cipher makes a fresh random one on every write, which getIV then
    // reads out to store.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    boolean committed = editor
      .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
      .putString("data", Base64.encodeToString(
        cipher.doFinal(raw.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP))
      .commit();
    if (!committed) throw new IOException("Не удалось сохранить вход");
  }
}

/*
 * Keeps an admin password check without storing the password itself. set validates the password
 * against AdminPasswordPolicy, computes an HMAC-SHA256 tag with a key generated inside the Android
 * Keystore, and saves the tag Base64-encoded in app-private preferences. verify recomputes the tag
 * with the same key and compares it to the saved one, and isConfigured reports whether both the
 * tag and the key are present.
 */
package com.dratara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

/** Stores only a non-reversible verifier protected by an Android Keystore HMAC key. */
final class AdminPasswordStore {
  private static final String PREFS = "front_support_admin_auth";
  private static final String KEY_VERIFIER = "stop_password_verifier_v1";
  private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
  private static final String KEY_ALIAS = "front_support_stop_password_hmac_v1";
  private static final String HMAC = "HmacSHA256";

  private AdminPasswordStore() {}

  static boolean isConfigured(Context context) {
    // Both halves are required: a stored tag whose keystore key is gone can never be matched, so
    // it counts as not configured.
    return !preferences(context).getString(KEY_VERIFIER, "").isEmpty() && loadKey() != null;
  }

  static void set(Context context, String password) throws Exception {
    if (!AdminPasswordPolicy.isValid(password)) {
      throw new IllegalArgumentException("Password does not meet the local policy");
    }
    // Reuses the key under the existing alias if there is one, so repeated calls keep one key and
    // only the stored tag changes.
    byte[] verifier = authenticate(getOrCreateKey(), password);
    // Synchronous commit so the verifier is written before returning.
    preferences(context).edit().putString(KEY_VERIFIER, Base64.encodeToString(verifier, Base64.NO_WRAP)).commit();
  }

  static boolean verify(Context context, String password) {
    if (password == null) {
      return false;
    }
    String encoded = preferences(context).getString(KEY_VERIFIER, "");
    SecretKey key = loadKey();
    // With no saved tag or no key, every password is rejected rather than compared.
    if (encoded.isEmpty() || key == null) {
      return false;
    }
    try {
      byte[] expected = Base64.decode(encoded, Base64.NO_WRAP);
      byte[] actual = authenticate(key, password);
      // MessageDigest.isEqual checks the whole array rather than stopping at the first differing
      // byte.
      return MessageDigest.isEqual(expected, actual);
    } catch (Exception ignored) {
      return false;
    }
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static SecretKey getOrCreateKey() throws Exception {
    SecretKey existing = loadKey();
    if (existing != null) {
      return existing;
    }
    KeyGenerator generator = KeyGenerator.getInstance(HMAC, ANDROID_KEYSTORE);
    generator.init(new KeyGenParameterSpec.Builder(
      KEY_ALIAS,
      KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
      .setDigests(KeyProperties.DIGEST_SHA256)
      .build());
    return generator.generateKey();
  }

  private static SecretKey loadKey() {
    try {
      KeyStore store = KeyStore.getInstance(ANDROID_KEYSTORE);
      // The Android keystore must be loaded, with a null parameter, before its entries can be
      // read.
      store.load(null);
      Key key = store.getKey(KEY_ALIAS, null);
      // A missing alias or an entry of another kind yields null, which callers treat as no key.
      return key instanceof SecretKey ? (SecretKey) key : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  private static byte[] authenticate(SecretKey key, String password) throws Exception {
    Mac mac = Mac.getInstance(HMAC);
    mac.init(key);
    return mac.doFinal(password.getBytes(StandardCharsets.UTF_8));
  }
}

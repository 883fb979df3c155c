/*
 * Stores the assigned host account: email and alias go into plain private preferences, and the
 * device token is encrypted with AES-GCM under an Android Keystore key. That key is created on the
 * first save and reused afterwards. Every entry point except isAssigned first calls
 * refuseLegacyJournalLane59, which throws while HostAssignmentCallSite59.enabled() returns true;
 * isAssigned reaches that check through deviceToken. A LegacyUiIdentity59 object acts as a
 * generation token: save and clear each swap it for a new instance, so an identity handed out
 * earlier stops matching in originalLegacyUiCurrent59.
 */
package com.dratara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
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

final class HostAccountStore {
    /**
     * Opaque identity token compared only by reference. The private constructor means only this
     * store can create one, and toString hides its contents.
     */
    static final class LegacyUiIdentity59 {
        private LegacyUiIdentity59() {}
        @Override public String toString() { return "LegacyHostMutationIdentity[redacted]"; }
    }
    private static final String PREFS = "fronts_support_host_account";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_TOKEN_IV = "device_token_iv";
    private static final String KEY_TOKEN_CIPHER = "device_token_cipher";
    private static final String KEYSTORE_ALIAS = "fronts_support_device_credential_v1";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";

    /**
     * Null while save or clear is running, and it stays null if save throws before its last line.
     */
    private static LegacyUiIdentity59 currentLegacyUiIdentity59 = new LegacyUiIdentity59();
    static synchronized LegacyUiIdentity59 originalLegacyUiIdentity59() {
        refuseLegacyJournalLane59(); return currentLegacyUiIdentity59;
    }
    /**
     * True only for the exact instance currently held; null, or any instance issued before the
     * last save or clear, returns false.
     */
    static synchronized boolean originalLegacyUiCurrent59(LegacyUiIdentity59 original) {
        refuseLegacyJournalLane59();
        return original != null && currentLegacyUiIdentity59 == original;
    }

    private HostAccountStore() {
    }

    static synchronized void save(Context context, String email, String alias, String deviceToken) throws Exception {
        refuseLegacyJournalLane59();
        // Clearing first means a save that fails during encryption or commit leaves no current
        // identity, so no earlier identity still counts as current.
        currentLegacyUiIdentity59 = null;
        SecretKey secretKey = loadOrCreateKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        // Token bytes are encoded as UTF-8 here and decoded as UTF-8 in deviceToken; the IV is
        // generated by the keystore and read back with getIV().
        byte[] encrypted = cipher.doFinal(deviceToken.getBytes(StandardCharsets.UTF_8));
        boolean committed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_EMAIL, email)
                .putString(KEY_ALIAS, alias)
                .putString(KEY_TOKEN_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString(KEY_TOKEN_CIPHER, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .commit();
        // A failed commit throws IOException and leaves the identity null.
        if (!committed) throw new IOException("The acknowledged Host credential could not be saved");
        currentLegacyUiIdentity59 = new LegacyUiIdentity59();
    }

    static synchronized String deviceToken(Context context) {
        refuseLegacyJournalLane59();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String iv = prefs.getString(KEY_TOKEN_IV, null);
        String ciphertext = prefs.getString(KEY_TOKEN_CIPHER, null);
        // If either entry is missing there is no assignment, and nothing is cleared.
        if (iv == null || ciphertext == null) return null;

        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load(null);
            SecretKey secretKey = (SecretKey) keyStore.getKey(KEYSTORE_ALIAS, null);
            // A missing key makes the ciphertext unreadable, so the whole record is cleared and
            // reported as absent.
            if (secretKey == null) {
                clear(context);
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey,
                    new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            clear(context);
            return null;
        }
    }

    static boolean isAssigned(Context context) {
        return deviceToken(context) != null;
    }

    static String email(Context context) {
        refuseLegacyJournalLane59();
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_EMAIL, "");
    }

    static String alias(Context context) {
        refuseLegacyJournalLane59();
        // Falls back to Build.MODEL, or to a fixed label when that is null.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_ALIAS, Build.MODEL == null ? "SUNMI device" : Build.MODEL);
    }

    static synchronized void clear(Context context) {
        refuseLegacyJournalLane59();
        currentLegacyUiIdentity59 = null;
        // apply() writes asynchronously, unlike commit() in save, so no failure is reported here.
        // CapabilityAuthorizationState.clearAll is then called with the same context.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        CapabilityAuthorizationState.clearAll(context);
        currentLegacyUiIdentity59 = new LegacyUiIdentity59();
    }

    private static void refuseLegacyJournalLane59() {
        if (HostAssignmentCallSite59.enabled())
            throw new IllegalStateException("Original assignment journal requires typed owner; legacy access is withheld");
    }

    private static SecretKey loadOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        // Reuses an existing key, so tokens saved earlier stay decryptable after a new save.
        SecretKey existing = (SecretKey) keyStore.getKey(KEYSTORE_ALIAS, null);
        if (existing != null) return existing;

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build();
        generator.init(spec);
        return generator.generateKey();
    }
}

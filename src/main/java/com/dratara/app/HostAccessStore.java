/*
 * Keeps one host access password: it is generated once from a 32-symbol alphabet, encrypted with
 * AES-GCM under an Android Keystore key, and stored as a Base64 IV and ciphertext in private
 * preferences. getOrCreatePassword reads the stored envelope first. It generates, saves and
 * rereads a password only when no envelope exists, and it calls the INITIAL_WRITE63 policy object
 * around that write. Both read entry points are synchronized on the class. A separate boolean
 * preference records whether an access key is required and is false when never set. Static helpers
 * normalize, validate and format passwords typed in any of three accepted shapes.
 */
package com.dratara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class HostAccessStore {
    private static final String PREFS = "fronts_support_host_access";
    private static final String KEY_TOKEN_IV = "host_password_iv";
    private static final String KEY_TOKEN_CIPHER = "host_password_cipher";
    private static final String KEY_REQUIRE_ACCESS_KEY = "require_access_key";
    private static final String KEYSTORE_ALIAS = "fronts_support_host_access_v1";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * Thirty-two symbols, so an index masked with 31 or drawn with nextInt(32) always falls inside
     * the string, and twelve draws give 32^12 = 2^60 combinations.
     */
    private static final String PASSWORD_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int PASSWORD_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HostAccessCredentialPolicy63.InitialWrite INITIAL_WRITE63 =
            new HostAccessCredentialPolicy63.InitialWrite();

    private HostAccessStore() {
    }

    /**
     * The check, read, generate, save and reread steps all run under the class lock, so two
     * callers cannot both find no password and each write one. The reread value goes to
     * acknowledge together with the generated one, so the saved record has been decrypted once
     * before it is returned.
     */
    static synchronized String getOrCreatePassword(Context context) throws Exception {
        INITIAL_WRITE63.requireUnheld();
        String existing = readPassword(context);
        if (existing != null) {
            return existing;
        }
        INITIAL_WRITE63.begin();
        String password = generatePassword();
        savePassword(context, password);
        INITIAL_WRITE63.acknowledge(password, readPassword(context));
        return password;
    }

    /**
     * Unlike getOrCreatePassword, this never creates a password; an absent record is reported as
     * IllegalStateException instead of null.
     */
    static synchronized String readExistingManualPassword63(Context context) throws Exception {
        INITIAL_WRITE63.requireUnheld();
        String original = readPassword(context);
        if (original == null) throw new IllegalStateException("Original Host password is unavailable");
        return original;
    }

    static boolean isAccessKeyRequired(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_REQUIRE_ACCESS_KEY, defaultAccessKeyRequired());
    }

    static boolean defaultAccessKeyRequired() {
        return false;
    }

    static void setAccessKeyRequired(Context context, boolean required) {
        // commit() writes synchronously and returns false on failure, which is turned into an
        // exception so callers never proceed on an unsaved policy.
        boolean committed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_REQUIRE_ACCESS_KEY, required)
                .commit();
        if (!committed) throw new IllegalStateException("Android could not persist the access-key policy");
    }

    /**
     * Normalizes the raw input, then groups it in fours. For example, "abcd-efgh-jkmn" becomes
     * "ABCD EFGH JKMN", and a 32-character legacy value becomes eight groups with seven spaces,
     * which is why the builder reserves length + 7. Anything else, including null, yields the
     * fixed placeholder.
     */
    static String formatPassword(String rawPassword) {
        String password = normalizePassword(rawPassword);
        if (!isValidPassword(password) && !isLegacyPassword(password)) return "---- ---- ----";
        StringBuilder out = new StringBuilder(password.length() + 7);
        for (int i = 0; i < password.length(); i += 4) {
            if (i > 0) out.append(' ');
            out.append(password, i, i + 4);
        }
        return out.toString();
    }

    static String normalizePassword(String rawPassword) {
        // Null becomes the empty string, and only spaces and hyphens are removed. Locale.US keeps
        // uppercasing independent of the device locale.
        return rawPassword == null ? "" : rawPassword.replace(" ", "").replace("-", "").toUpperCase(Locale.US);
    }

    static boolean isValidPassword(String password) {
        // Requires exactly twelve characters, each from PASSWORD_ALPHABET; lowercase fails here,
        // so callers normalize first.
        if (password == null || password.length() != PASSWORD_LENGTH) return false;
        for (int i = 0; i < password.length(); i++) if (PASSWORD_ALPHABET.indexOf(password.charAt(i)) < 0) return false;
        return true;
    }

    static boolean isLegacyPassword(String password) {
        // Requires thirty-two uppercase hex digits; lowercase hex fails unless it has been
        // normalized.
        return password != null && password.matches("[0-9A-F]{32}");
    }

    static boolean isValidConnectionPassword(String password) {
        // Expects already normalized input and accepts three shapes: six digits such as "123456",
        // a current twelve-symbol password, or a legacy hex value.
        return password != null && (password.matches("[0-9]{6}")
                || isValidPassword(password) || isLegacyPassword(password));
    }

    static boolean isValidOptionalConnectionPassword(String rawPassword) {
        // Null, empty or separator-only input normalizes to "" and counts as valid because the
        // password is optional.
        String password = normalizePassword(rawPassword);
        return password.isEmpty() || isValidConnectionPassword(password);
    }

    static String generatePasswordForTest(byte[] randomSelectors) {
        // Null input, or any length other than twelve, is rejected before any symbol is built.
        if (randomSelectors == null || randomSelectors.length != PASSWORD_LENGTH) throw new IllegalArgumentException("Host passwords require twelve random symbols");
        StringBuilder out = new StringBuilder(PASSWORD_LENGTH);
        // Each byte is masked to its low five bits, so 0 maps to index 0, 'A', and -1 (0xFF) maps
        // to index 31, '9'.
        for (byte selector : randomSelectors) out.append(PASSWORD_ALPHABET.charAt(selector & 31));
        return out.toString();
    }

    private static String readPassword(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The envelope is built from the IV and ciphertext entries; a null envelope makes this
        // method report no saved password.
        HostAccessCredentialPolicy63.Envelope original = HostAccessCredentialPolicy63.envelope(
                prefs.getAll(), KEY_TOKEN_IV, KEY_TOKEN_CIPHER);
        if (original == null) return null;
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        SecretKey secretKey = (SecretKey) keyStore.getKey(KEYSTORE_ALIAS, null);
        // A stored envelope without its key throws instead of deleting the preferences, so the
        // encrypted records stay in place.
        if (secretKey == null) throw new IllegalStateException("Saved Host access key is unavailable; original records retained");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit GCM tag; a changed IV or ciphertext makes doFinal throw
        // AEADBadTagException, which propagates to the caller.
        cipher.init(Cipher.DECRYPT_MODE, secretKey,
            new GCMParameterSpec(128, Base64.decode(original.iv(), Base64.NO_WRAP)));
        String password = new String(cipher.doFinal(
            Base64.decode(original.ciphertext(), Base64.NO_WRAP)),
            StandardCharsets.US_ASCII);
        // The decrypted ASCII text goes through the policy's reusablePassword, and that result is
        // returned unchanged.
        return HostAccessCredentialPolicy63.reusablePassword(password);
    }

    private static void savePassword(Context context, String password) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Refuses to overwrite an existing envelope, so this method only ever performs the first
        // write.
        if (HostAccessCredentialPolicy63.envelope(prefs.getAll(), KEY_TOKEN_IV, KEY_TOKEN_CIPHER) != null) {
            throw new IllegalStateException("Existing Host access credential cannot be replaced by initialization");
        }
        SecretKey secretKey = createInitialKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed because randomized encryption is required; the keystore picks a fresh
        // IV, which getIV() reads back so it can be stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.US_ASCII));
        // Both entries go into one commit so the IV and ciphertext are saved together; a false
        // result becomes an exception.
        boolean committed = prefs.edit()
                .putString(KEY_TOKEN_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString(KEY_TOKEN_CIPHER, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .commit();
        if (!committed) throw new IllegalStateException("Android could not persist the host access password");
    }

    private static SecretKey createInitialKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        // Whether the alias already exists is handed to the policy before any key is generated.
        HostAccessCredentialPolicy63.requireInitialAliasAbsent(
                keyStore.containsAlias(KEYSTORE_ALIAS));
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        // Creates an AES key limited to GCM without padding, for both encryption and decryption,
        // which matches the transformation used in savePassword and readPassword.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build();
        generator.init(spec);
        return generator.generateKey();
    }

    private static String generatePassword() {
        StringBuilder password = new StringBuilder(PASSWORD_LENGTH);
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            // nextInt(32) is uniform over the alphabet, and SecureRandom supplies the draws.
            password.append(PASSWORD_ALPHABET.charAt(RANDOM.nextInt(PASSWORD_ALPHABET.length())));
        }
        return password.toString();
    }
}

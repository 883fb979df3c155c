package com.dratara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Keystore-encrypted persistence for a controller's account session. */
final class ControllerAccountStore {
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String KEYSTORE_ALIAS = "front_support_controller_account_v1";
    private static final String PREFS = "front_support_controller_account";
    private static final String KEY_EMAIL = "account_email";
    private static final String KEY_TOKEN_IV = "account_token_iv";
    private static final String KEY_TOKEN_CIPHER = "account_token_ciphertext";
    /**
     * Changing the alias, this AAD or the preferences name makes existing stored tokens
     * unreadable, so load then retires the anchor and reports no session.
     */
    private static final byte[] AAD =
            "Front Support controller account v1".getBytes(StandardCharsets.UTF_8);
    /**
     * A 96-bit GCM IV. Its 12 bytes encode to exactly 16 base64url characters.
     */
    private static final int IV_BYTES = 12;
    /**
     * ACTORS is only touched under this class's lock, except through actorPresentationCurrent.
     */
    private static final ControllerActorAnchor ACTORS = new ControllerActorAnchor();

    private ControllerAccountStore() {}

    static final class Session {
        final String email;
        final String token;

        Session(String email, String token) {
            this.email = email;
            this.token = token;
        }
    }

    static final class ActorSession {
        final Session session;
        final ControllerActorAnchor.Anchor anchor;

        private ActorSession(Session session, ControllerActorAnchor.Anchor anchor) {
            this.session = session;
            this.anchor = anchor;
        }
    }

    static final class EncryptedToken {
        final String iv;
        final String ciphertext;

        EncryptedToken(String iv, String ciphertext) {
            this.iv = iv;
            this.ciphertext = ciphertext;
        }
    }

    static final class PreparedSession {
        final String email;
        final EncryptedToken encrypted;

        PreparedSession(String email, EncryptedToken encrypted) {
            this.email = email;
            this.encrypted = encrypted;
        }
    }

    /**
     * Encrypts without touching preferences, so the caller can finish other work first, then
     * persist with commitPrepared or undo with clearPrepared.
     */
    static synchronized PreparedSession prepare(String email, String token) throws Exception {
        validate(email, token);
        return new PreparedSession(email, encryptRandomized(loadOrCreateKey(), token));
    }

    static void commitPrepared(Context context, PreparedSession prepared) {
        commitPrepared(context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE), prepared);
    }

    static synchronized void commitPrepared(
            SharedPreferences preferences, PreparedSession prepared) {
        validatePrepared(prepared);
        // Opening the scope retires the current anchor, so holders of it see it as stale during
        // and after the write.
        ControllerActorAnchor.Mutation mutation = ACTORS.beginMutation();
        try {
            boolean committed = preferences.edit()
                    .putString(KEY_EMAIL, prepared.email)
                    .putString(KEY_TOKEN_IV, prepared.encrypted.iv)
                    .putString(KEY_TOKEN_CIPHER, prepared.encrypted.ciphertext)
                    .commit();
            // commit() is synchronous. On failure, whatever matches this prepared session is
            // removed before the error is raised.
            if (!committed) {
                clearPrepared(preferences, prepared);
                throw new IllegalStateException("Android could not securely remember the account");
            }
        } finally {
            ACTORS.endMutation(mutation);
        }
    }

    static void clearPrepared(Context context, PreparedSession prepared) {
        clearPrepared(context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE), prepared);
    }

    static synchronized void clearPrepared(
            SharedPreferences preferences, PreparedSession prepared) {
        validatePrepared(prepared);
        // Removes the stored account only if it is exactly this prepared one. A session saved
        // since then is left in place.
        if (!prepared.email.equals(preferences.getString(KEY_EMAIL, null))
                || !prepared.encrypted.iv.equals(preferences.getString(KEY_TOKEN_IV, null))
                || !prepared.encrypted.ciphertext.equals(
                        preferences.getString(KEY_TOKEN_CIPHER, null))) return;
        ControllerActorAnchor.Mutation mutation = ACTORS.beginMutation();
        try {
            if (!preferences.edit().remove(KEY_EMAIL).remove(KEY_TOKEN_IV)
                    .remove(KEY_TOKEN_CIPHER).commit()) {
                throw new IllegalStateException("Android could not clear the abandoned account");
            }
        } finally {
            ACTORS.endMutation(mutation);
        }
    }

    /**
     * These lengths follow from validate. A 43-char token is 43 UTF-8 bytes plus a 16-byte GCM
     * tag, which is 59 bytes or 79 base64url chars. The 12-byte IV is 16 chars.
     */
    private static void validatePrepared(PreparedSession prepared) {
        if (prepared == null || prepared.email == null || prepared.email.trim().isEmpty()
                || prepared.email.length() > 320 || prepared.encrypted == null
                || prepared.encrypted.iv == null || prepared.encrypted.ciphertext == null
                || !prepared.encrypted.iv.matches("[A-Za-z0-9_-]{16}")
                || !prepared.encrypted.ciphertext.matches("[A-Za-z0-9_-]{79}")
                || Base64Url.decode(prepared.encrypted.iv).length != IV_BYTES
                || Base64Url.decode(prepared.encrypted.ciphertext).length != 59) {
            throw new IllegalArgumentException("Prepared account session is invalid");
        }
    }

    /**
     * Single-step alternative to prepare followed by commitPrepared.
     */
    static synchronized void save(Context context, String email, String token) throws Exception {
        validate(email, token);
        EncryptedToken encrypted = encryptRandomized(loadOrCreateKey(), token);
        ControllerActorAnchor.Mutation mutation = ACTORS.beginMutation();
        try {
            boolean committed = context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_EMAIL, email)
                    .putString(KEY_TOKEN_IV, encrypted.iv)
                    .putString(KEY_TOKEN_CIPHER, encrypted.ciphertext)
                    .commit();
            if (!committed) {
                throw new IllegalStateException("Android could not securely remember the account");
            }
        } finally {
            ACTORS.endMutation(mutation);
        }
    }

    /**
     * Decrypts on every call. Returns null when nothing is stored, or when decryption or
     * validation fails.
     */
    static synchronized Session load(Context context) {
        ActorSession observed = loadObserved(context);
        return observed == null ? null : observed.session;
    }

    /**
     * Also null while a mutation scope is open, because no anchor is issued then.
     */
    static synchronized ActorSession loadActor(Context context) {
        ActorSession observed = loadObserved(context);
        return observed == null || observed.anchor == null ? null : observed;
    }

    static synchronized boolean actorCurrent(ControllerActorAnchor.Anchor anchor) {
        return ACTORS.current(anchor);
    }

    /**
     * Not synchronized. It reads only a volatile snapshot, so it never waits on the class lock.
     */
    static boolean actorPresentationCurrent(ControllerActorAnchor.Anchor anchor) {
        return ACTORS.presentationCurrent(anchor);
    }

    private static ActorSession loadObserved(Context context) {
        // This is null while a mutation is open or after the tracker is poisoned.
        ControllerActorAnchor.Read read = ACTORS.beginRead();
        if (read == null) return null;
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String email = prefs.getString(KEY_EMAIL, null);
            String iv = prefs.getString(KEY_TOKEN_IV, null);
            String ciphertext = prefs.getString(KEY_TOKEN_CIPHER, null);
            // A partly written account counts as no account.
            if (email == null || iv == null || ciphertext == null) {
                ACTORS.retire();
                return null;
            }

            KeyStore store = KeyStore.getInstance(ANDROID_KEYSTORE);
            store.load(null);
            SecretKey key = (SecretKey) store.getKey(KEYSTORE_ALIAS, null);
            if (key == null) {
                ACTORS.retire();
                return null;
            }
            String token = decrypt(key, new EncryptedToken(iv, ciphertext));
            // The decrypted token must still pass validate. Any exception here retires the anchor.
            validate(email, token);
            ControllerActorAnchor.Anchor anchor =
                    ACTORS.completeRead(read, email, iv, ciphertext);
            return anchor == null ? null : new ActorSession(new Session(email, token), anchor);
        } catch (Exception crypto) {
            ACTORS.retire();
            return null;
        }
    }

    static synchronized void clear(Context context) {
        // The anchor is retired before the wipe begins.
        ControllerActorAnchor.Mutation mutation = ACTORS.beginMutation();
        try {
            context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
            try {
                KeyStore store = KeyStore.getInstance(ANDROID_KEYSTORE);
                store.load(null);
                // Once the key is gone, any ciphertext left behind cannot be decrypted. The next
                // save creates a fresh key.
                if (store.containsAlias(KEYSTORE_ALIAS)) store.deleteEntry(KEYSTORE_ALIAS);
            } catch (Exception absent) {
                // Key removal is best effort; the stored ciphertext is already cleared.
            }
        } finally {
            ACTORS.endMutation(mutation);
        }
    }

    /**
     * Encrypting with a caller-chosen IV is reachable only through this test hook.
     */
    static EncryptedToken encryptForTest(SecretKey key, byte[] iv, String token) throws Exception {
        return encrypt(key, iv, token);
    }

    static String decryptForTest(SecretKey key, EncryptedToken encrypted) throws Exception {
        return decrypt(key, encrypted);
    }

    private static EncryptedToken encryptRandomized(SecretKey key, String token) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed because the key requires randomized encryption. The keystore generates
        // the IV, which is read back after doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The AAD must match exactly on decrypt, or the tag check fails.
        cipher.updateAAD(AAD);
        byte[] ciphertext = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        if (iv == null || iv.length != IV_BYTES) {
            throw new IllegalStateException("Android Keystore returned an invalid AES-GCM IV");
        }
        return new EncryptedToken(Base64Url.encode(iv), Base64Url.encode(ciphertext));
    }

    private static EncryptedToken encrypt(SecretKey key, byte[] iv, String token) throws Exception {
        if (key == null || iv == null || iv.length != IV_BYTES) {
            throw new IllegalArgumentException("A 96-bit AES-GCM IV is required");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(AAD);
        byte[] ciphertext = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        return new EncryptedToken(Base64Url.encode(iv), Base64Url.encode(ciphertext));
    }

    private static String decrypt(SecretKey key, EncryptedToken encrypted) throws Exception {
        byte[] iv = Base64Url.decode(encrypted.iv);
        byte[] ciphertext = Base64Url.decode(encrypted.ciphertext);
        // Requires at least a 16-byte tag. The 4096 cap bounds work on corrupted stored data.
        if (iv.length != IV_BYTES || ciphertext.length < 16 || ciphertext.length > 4096) {
            throw new IllegalArgumentException("Stored account token envelope is invalid");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(AAD);
        return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
    }

    private static void validate(String email, String token) {
        if (email == null || email.trim().isEmpty() || email.length() > 320
                || token == null || !token.matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("The account session is invalid");
        }
    }

    /**
     * Reuses the existing key so stored tokens stay readable, and creates one only when it is
     * absent.
     */
    private static SecretKey loadOrCreateKey() throws Exception {
        KeyStore store = KeyStore.getInstance(ANDROID_KEYSTORE);
        store.load(null);
        SecretKey existing = (SecretKey) store.getKey(KEYSTORE_ALIAS, null);
        if (existing != null) return existing;

        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        generator.init(new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }
}

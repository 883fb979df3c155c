/*
 * Stores a Host's 32-byte token and its Android Keystore P-256 signing identity, and checks both
 * against journal and enrollment state. The token is encrypted with AES-GCM under a Keystore key
 * and saved in one private SharedPreferences file together with its device ID, IV and an
 * enrollment-confirmed flag. The signing key stays inside the Keystore under a fixed alias.
 * getOrEnroll, existingToken, replaceToken and clearToken run a direct path: make a bootstrap
 * token, sign a fixed-format enrollment text, and save the token the portal echoes back. The
 * numbered methods take snapshots of the preferences and the key and return holder objects whose
 * checks compare live state with the snapshot again and again. Preference changes that must not
 * interleave use the class monitor, and most rechecks refuse the main looper, while
 * requirePublicationOnMain and requireImageOnMain63 run only on it.
 */
package com.dratara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * All members are static or nested types, and the private constructor prevents instances. Code
 * that reads the four credential keys treats a partial set as an error, not as absence.
 */
final class GuestHostCredentialStore {
    /**
     * Any other keys in this file are kept by clearOriginalAssigned59, erased by clearToken, and
     * make requireFreshGuestAbsent59 fail.
     */
    private static final String PREFS = "front_support_guest_host_v1";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_TOKEN_IV = "token_iv";
    private static final String KEY_TOKEN_CIPHER = "token_cipher";
    /**
     * Lets a saved but unconfirmed bootstrap token be told apart from a confirmed one: getOrEnroll
     * re-sends the first kind and returns the second.
     */
    private static final String KEY_ENROLLMENT_CONFIRMED = "enrollment_confirmed";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * The getOrEnroll path and the NEW and existing identity methods share this alias, so a key
     * created by either one is seen by both. WRAPPING_ALIAS names the separate AES key that
     * encrypts only the token.
     */
    private static final String SIGNING_ALIAS = "front_support_guest_host_identity_v1";
    private static final String WRAPPING_ALIAS = "front_support_guest_host_token_v1";
    /**
     * Supplies the 32-byte tokens and 24-byte nonces of getOrEnroll.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private GuestHostCredentialStore() { }

    /**
     * Returns the decrypted token only when it is stored for this deviceId and the confirmed flag
     * is true, so an unconfirmed bootstrap token gives null. A null context also gives null. A
     * partial, foreign or undecryptable image throws from readStoredToken instead.
     */
    static synchronized String existingToken(Context context, String deviceId) throws Exception {
        if (context == null) return null;
        Context application = context.getApplicationContext();
        String token = readStoredToken(application, deviceId);
        return token == null || !isEnrollmentConfirmed(application) ? null : token;
    }

    /**
     * Replaces all four credential keys with a newly encrypted token marked confirmed. saveToken
     * checks the token's shape before writing, so a malformed token leaves the old image
     * untouched.
     */
    static synchronized void replaceToken(Context context, String deviceId, String token)
        throws Exception {
        if (HostAssignmentCallSite59.enabled()) throw new IOException("Legacy Guest replacement is withheld; original checked effect required");
        saveToken(context.getApplicationContext(), deviceId, token, true);
    }

    /**
     * Removes exactly the four credential keys and proves nothing else changed. The participant
     * check runs before and after the locked section. The effect retains the holder before the
     * try, so it can see the attempt even when a later step throws. The flags set along the way
     * record how far the attempt got, and firstFailure keeps the exception that ended it.
     */
    static OriginalClear59 clearOriginalAssigned59(Context originalApplication,
        String originalDevice, HostAssignmentProcessOwner.OriginalLocalEffect59 originalEffect)
        throws Exception {
        originalEffect.requireGuestParticipant59(originalApplication, originalDevice);
        SharedPreferences originalPreferences = originalApplication.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        OriginalClear59 original = new OriginalClear59(originalApplication, originalDevice, originalEffect, originalPreferences);
        originalEffect.retainGuestOriginal59(original);
        try {
            // Uses the same class monitor as the static synchronized methods, so no save or
            // clearToken can run between the before image, the commit and the after image.
            synchronized (GuestHostCredentialStore.class) {
                original.before = AndroidHostLicensePolicy.preferenceImage59(originalPreferences);
                Object savedDevice = original.before.get(KEY_DEVICE_ID);
                // Absent means none of the four keys exists. A fully absent image still goes
                // through the remove-and-compare steps, which then expect the before and after
                // images to be equal.
                boolean absent = !original.before.containsKey(KEY_DEVICE_ID)
                    && !original.before.containsKey(KEY_TOKEN_IV)
                    && !original.before.containsKey(KEY_TOKEN_CIPHER)
                    && !original.before.containsKey(KEY_ENROLLMENT_CONFIRMED);
                // A present image must be complete and belong to this device. For example, an
                // image holding only device_id has a non-String token_iv and throws, and so does a
                // complete image saved for another device ID.
                if (!absent && (!originalDevice.equals(savedDevice)
                    || !(original.before.get(KEY_TOKEN_IV) instanceof String)
                    || !(original.before.get(KEY_TOKEN_CIPHER) instanceof String)
                    || !(original.before.get(KEY_ENROLLMENT_CONFIRMED) instanceof Boolean))) {
                    throw new IOException("Original Guest credential image is incomplete or foreign; retain custody");
                }
                original.originalEditor = originalPreferences.edit();
                original.originalEditor.remove(KEY_DEVICE_ID).remove(KEY_TOKEN_IV)
                    .remove(KEY_TOKEN_CIPHER).remove(KEY_ENROLLMENT_CONFIRMED);
                // Set before the commit, so a commit that throws or returns false leaves
                // commitAttempted true and commitReturned false.
                original.commitAttempted = true;
                if (!original.originalEditor.commit()) throw new IOException("Original Guest clear commit was not acknowledged");
                original.commitReturned = true;
                original.after = AndroidHostLicensePolicy.preferenceImage59(originalPreferences);
                // The expected image is the before image minus the four credential keys. Any other
                // key that changed, appeared or vanished around the commit makes the comparison
                // fail.
                Map<String, Object> expected = new LinkedHashMap<>(original.before);
                expected.remove(KEY_DEVICE_ID);
                expected.remove(KEY_TOKEN_IV);
                expected.remove(KEY_TOKEN_CIPHER);
                expected.remove(KEY_ENROLLMENT_CONFIRMED);
                if (!expected.equals(original.after)) throw new IOException("Original Guest clear image changed unexpectedly");
            }
            // Checked again after the lock is released, so the participant must still hold after
            // the storage change. Only then is the body marked complete.
            originalEffect.requireGuestParticipant59(originalApplication, originalDevice);
            original.checkedBodyComplete = true;
            return original;
        } catch (Exception | Error exception) {
            original.firstFailure = exception;
            throw exception;
        }
    }

    /**
     * Removes every key in the preferences file, not only the four credential keys. A commit that
     * is not acknowledged throws.
     */
    static synchronized void clearToken(Context context) {
        // The gate is checked before the null-context test, so while it is enabled even a null
        // context throws.
        if (HostAssignmentCallSite59.enabled()) throw new IllegalStateException("Legacy Guest clear is withheld; original checked effect required");
        if (context == null) return;
        // commit() writes synchronously and returns whether it succeeded, which apply() does not.
        // That is why a false result can become an exception here.
        boolean cleared = context.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().clear().commit();
        if (!cleared) throw new IllegalStateException("Could not clear the guest Host credential");
    }

    /**
     * Returns a confirmed token at once; otherwise enrolls with the portal and saves the echoed
     * token as confirmed. The class lock is held for the whole call, including
     * portal.enrollGuestHost, so the other synchronized methods of this class wait for the network
     * round trip. The signing identity is loaded or created first, even when a confirmed token is
     * then returned without enrolling.
     */
    static synchronized String getOrEnroll(
        Context context,
        String deviceId,
        String instanceId,
        String appVersion,
        PortalClient portal
    ) throws Exception {
        if (HostAssignmentCallSite59.enabled()) throw new IOException("Legacy Guest enrollment is withheld; original enrollment/assignment adapter required");
        // deviceId must be exactly nine ASCII digits, for example 012345678. enrollmentCanonical
        // checks the same pattern again.
        if (context == null || portal == null || deviceId == null || !deviceId.matches("[0-9]{9}")) {
            throw new IllegalArgumentException("A valid guest Host identity is required");
        }
        Context application = context.getApplicationContext();
        KeyPair identity = loadOrCreateIdentity();
        String token = readStoredToken(application, deviceId);
        if (token != null && isEnrollmentConfirmed(application)) return token;
        // A bootstrap token is generated only when none is stored. It is saved unconfirmed before
        // the portal call, so if the call fails the next attempt reads and re-sends the same token
        // with a new nonce and timestamp instead of making another.
        if (token == null) {
            // saveToken accepts only 43 characters from the base64url alphabet that decode to 32
            // bytes. That is the unpadded base64url length of these 32 bytes: 256 bits at 6 bits
            // per character rounds up to 43.
            byte[] bytes = new byte[32];
            RANDOM.nextBytes(bytes);
            token = Base64Url.encode(bytes);
            saveToken(application, deviceId, token, false);
        }
        long now = System.currentTimeMillis();
        // 24 bytes give 32 unpadded base64url characters, inside the 22 to 43 range that
        // enrollmentCanonical allows.
        byte[] nonceBytes = new byte[24];
        RANDOM.nextBytes(nonceBytes);
        String nonce = Base64Url.encode(nonceBytes);
        // The encoded public key goes to the portal, and its SHA-256 hash goes into the signed
        // text. The token is bound by the hash of its decoded 32 bytes, not of its text.
        String publicKey = Base64Url.encode(identity.getPublic().getEncoded());
        String identityKeyHash = Base64Url.encode(
            MessageDigest.getInstance("SHA-256").digest(identity.getPublic().getEncoded())
        );
        String bootstrapTokenHash = Base64Url.encode(
            MessageDigest.getInstance("SHA-256").digest(Base64Url.decode(token))
        );
        String canonical = enrollmentCanonical(
            deviceId,
            instanceId,
            appVersion,
            now,
            nonce,
            identityKeyHash,
            bootstrapTokenHash
        );
        // SHA256withECDSA matches the single SHA-256 digest the key was generated with. A Keystore
        // key refuses digests that were not listed when it was created.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(identity.getPrivate());
        signature.update(canonical.getBytes(StandardCharsets.UTF_8));
        String proof = Base64Url.encode(signature.sign());
        PortalClient.GuestHostEnrollment enrollment = portal.enrollGuestHost(
            deviceId,
            instanceId,
            appVersion,
            token,
            publicKey,
            now,
            nonce,
            proof
        );
        // The response must echo the same device ID, the same token and the same key hash, and the
        // hash bytes are compared with MessageDigest.isEqual. Any mismatch throws and leaves the
        // saved token unconfirmed, ready for the next retry.
        if (
            !deviceId.equals(enrollment.deviceId())
                || !token.equals(enrollment.deviceToken())
                || !MessageDigest.isEqual(
                    identityKeyHash.getBytes(StandardCharsets.US_ASCII),
                    enrollment.identityKeyHash().getBytes(StandardCharsets.US_ASCII)
                )
        ) {
            throw new IOException("Guest Host enrollment identity did not match");
        }
        // Saving encrypts the token again under a fresh IV and sets the flag to true. Only after
        // this commit does existingToken return the token.
        saveToken(application, deviceId, enrollment.deviceToken(), true);
        return enrollment.deviceToken();
    }

    /**
     * Builds the seven-field text that getOrEnroll signs, with one field per line after the two
     * header lines. Each field is checked so that no value can contain a line break and shift the
     * fields that follow. The digit, base64url and instance-ID patterns exclude newlines, and
     * appVersion is tested for them directly. For example, deviceId 123456789 and instanceId
     * abcd1234 become lines three and four. A timestamp of zero or less is rejected.
     */
    static String enrollmentCanonical(
        String deviceId,
        String instanceId,
        String appVersion,
        long createdAtMillis,
        String nonce,
        String identityKeyHash,
        String bootstrapTokenHash
    ) {
        if (
            deviceId == null
                || !deviceId.matches("[0-9]{9}")
                || createdAtMillis <= 0
                || instanceId == null
                || !instanceId.matches("[A-Za-z0-9._-]{8,96}")
                || appVersion == null
                || appVersion.isEmpty()
                || appVersion.length() > 80
                || appVersion.indexOf('\n') >= 0
                || appVersion.indexOf('\r') >= 0
                || nonce == null
                || !nonce.matches("[A-Za-z0-9_-]{22,43}")
                || identityKeyHash == null
                || !identityKeyHash.matches("[A-Za-z0-9_-]{43}")
                || bootstrapTokenHash == null
                || !bootstrapTokenHash.matches("[A-Za-z0-9_-]{43}")
        ) {
            throw new IllegalArgumentException("Invalid guest Host enrollment fields");
        }
        return "FRONT-SUPPORT-GUEST-HOST/2\nENROLL\n"
            + deviceId
            + "\n"
            + instanceId
            + "\n"
            + appVersion
            + "\n"
            + createdAtMillis
            + "\n"
            + nonce
            + "\n"
            + identityKeyHash
            + "\n"
            + bootstrapTokenHash;
    }

    /**
     * Decrypts the saved token for deviceId. It returns null only when device ID, IV and
     * ciphertext are all missing, and the confirmed flag is not read here. Any other combination
     * throws, such as a ciphertext without an IV or an image saved for another ID. An altered
     * ciphertext or IV makes GCM decryption fail with an exception rather than return changed
     * bytes.
     */
    private static String readStoredToken(Context context, String deviceId) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String storedDeviceId = prefs.getString(KEY_DEVICE_ID, null);
        String encodedIv = prefs.getString(KEY_TOKEN_IV, null);
        String encodedCipher = prefs.getString(KEY_TOKEN_CIPHER, null);
        if (storedDeviceId == null && encodedIv == null && encodedCipher == null) return null;
        // equals is called on the deviceId argument, so callers must pass a non-null ID whenever
        // anything is stored.
        if (!deviceId.equals(storedDeviceId) || encodedIv == null || encodedCipher == null) {
            throw new IOException("The saved guest Host credential is incomplete or belongs to another ID");
        }
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // The AndroidKeyStore provider is loaded with a null parameter, which is how that provider
        // is opened.
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(WRAPPING_ALIAS, null);
        // The wrapping key is only looked up here, never created, so a stored image whose key is
        // gone cannot be decrypted.
        if (key == null) throw new IOException("The guest Host token wrapping key is unavailable");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match the length used when encrypting. The IV comes from the
        // stored Base64 string.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP)));
        String token = new String(
            cipher.doFinal(Base64.decode(encodedCipher, Base64.NO_WRAP)),
            StandardCharsets.US_ASCII
        );
        // The decrypted text must meet the same shape rules as saveToken, so only a 43-character
        // token that decodes to 32 bytes is returned.
        if (!token.matches("[A-Za-z0-9_-]{43}") || Base64Url.decode(token).length != 32) {
            throw new IOException("The saved guest Host token is invalid");
        }
        return token;
    }

    /**
     * A missing flag reads as false, so an image saved without it never counts as confirmed.
     */
    private static boolean isEnrollmentConfirmed(Context context) {
        return context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENROLLMENT_CONFIRMED, false);
    }

    /**
     * Checks the token, encrypts it, and writes all four keys in one commit, so a new ciphertext
     * is never stored next to an old IV. Keys outside the four are left as they are.
     */
    private static void saveToken(
        Context context,
        String deviceId,
        String token,
        boolean enrollmentConfirmed
    ) throws Exception {
        if (
            token == null
                || !token.matches("[A-Za-z0-9_-]{43}")
                || Base64Url.decode(token).length != 32
        ) {
            throw new IOException("The guest Host token is invalid");
        }
        // The wrapping key is created on the first save and reused after that.
        SecretKey key = loadOrCreateWrappingKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed. The key requires randomized encryption, so the Keystore picks a fresh
        // IV on each init; getIV() reads it back and it is stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.US_ASCII));
        boolean saved = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_DEVICE_ID, deviceId)
            .putString(KEY_TOKEN_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .putString(KEY_TOKEN_CIPHER, Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .putBoolean(KEY_ENROLLMENT_CONFIRMED, enrollmentConfirmed)
            .commit();
        if (!saved) throw new IOException("Could not persist the guest Host credential");
    }

    /** Requires an empty Guest credential image before NEW enrollment. */
    static void requireFreshGuestAbsent59(Context originalApplication) throws Exception {
        synchronized (GuestHostCredentialStore.class) {
            SharedPreferences original = originalApplication.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Any entry at all fails the check, not only the four credential keys. The read runs
            // under the class monitor, so it cannot interleave with a synchronized save.
            if (!AndroidHostLicensePolicy.preferenceImage59(original).isEmpty()) {
                throw new IOException("Historical Guest credential/state cannot become a NEW assigned Host");
            }
        }
    }

    /** Rejects NEW enrollment when a Host signing key already exists. */
    static void requireFreshIdentityAbsent59() throws Exception {
        // This check neither synchronizes nor checks the thread. containsAlias is true for any
        // entry under the alias, so a key-only or certificate-only entry also counts as present.
        KeyStore original = KeyStore.getInstance(ANDROID_KEYSTORE);
        original.load(null);
        if (original.containsAlias(SIGNING_ALIAS)) {
            throw new IOException("Existing durable Host key requires explicit upgrade/recovery, not NEW enrollment");
        }
    }

    /** Creates one non-exportable Keystore identity for a pending NEW enrollment. */
    static OriginalSigningIdentity59 createFreshOriginalIdentity59(HostAssignmentJournal59.FreshPending59 pending) throws Exception {
        // Before any Keystore access, the pending enrollment is checked and told a key attempt has
        // begun. The attempt holder is handed over before the try, so a failure at any later step
        // stays visible through its failure field.
        pending.requireOriginal59();
        pending.beginKeyAttempt59();
        FreshKeyAttempt59 attempt = new FreshKeyAttempt59(pending);
        pending.retainKeyAttempt59(attempt);
        try {
            // Guest preferences must be empty both before generation and again just before
            // returning.
            requireFreshGuestAbsent59(pending.application59());
            attempt.originalStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            attempt.originalStore.load(null);
            // The alias is tested on the same store instance used for generation, so an existing
            // key from either path stops the NEW path.
            if (attempt.originalStore.containsAlias(SIGNING_ALIAS)) throw new IOException("NEW cannot adopt or replace an existing Host identity");
            // The pending record is checked again before and after generation, so one that stops
            // being original aborts the attempt.
            pending.requireOriginal59();
            attempt.originalGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE);
            // Same specification as loadOrCreateIdentity: P-256, SHA-256 only, sign and verify, no
            // user authentication.
            attempt.originalGenerator.initialize(new KeyGenParameterSpec.Builder(
                SIGNING_ALIAS,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
            ).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false).build());
            attempt.generated = attempt.originalGenerator.generateKeyPair();
            pending.requireOriginal59();
            // A separately loaded store reads the generated identity back.
            attempt.readbackStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            attempt.readbackStore.load(null);
            // existingOriginalSigningIdentity59 opens its own store and applies the full curve,
            // encoding and non-exportability checks. It throws on the main looper, so this method
            // has to run on a worker thread.
            OriginalSigningIdentity59 readback = GuestHostCredentialStore.existingOriginalSigningIdentity59();
            Certificate certificate = attempt.readbackStore.getCertificate(SIGNING_ALIAS);
            // The certificate's public key must be byte-for-byte equal to the public key of the
            // pair just generated.
            if (certificate == null || !MessageDigest.isEqual(
                certificate.getPublicKey().getEncoded(), attempt.generated.getPublic().getEncoded()
            )) throw new IOException("Original generated Host identity readback changed");
            // The read-back private key, hash and public key are wrapped again with this pending
            // record. That turns an identity with no pending record into a NEW one, which
            // requireExistingUpgradeIdentity59 and every method that calls it reject.
            attempt.originalKey = new OriginalSigningIdentity59(
                readback.originalPrivateKey, readback.originalPublicKeyHash, readback.originalPublicKey, pending
            );
            pending.retainKey59(attempt.originalKey);
            requireFreshGuestAbsent59(pending.application59());
            return attempt.originalKey;
        } catch (Exception | Error exception) {
            attempt.failure = exception;
            throw exception;
        }
    }

    /** Loads the existing non-extractable P-256 Host identity; worker thread only. */
    static OriginalSigningIdentity59 existingOriginalSigningIdentity59() throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("Original background Host worker required");
        KeyStore original = KeyStore.getInstance(ANDROID_KEYSTORE);
        original.load(null);
        Key key = original.getKey(SIGNING_ALIAS, null);
        Certificate certificate = original.getCertificate(SIGNING_ALIAS);
        // Only an EC private key with a certificate and a null getFormat() is accepted.
        // Keystore-held keys report no export format, so a software key with a PKCS#8 format is
        // refused.
        if (!(key instanceof PrivateKey) || certificate == null
            || !"EC".equals(((PrivateKey) key).getAlgorithm()) || ((PrivateKey) key).getFormat() != null) {
            throw new IOException("Original enrolled nonextractable Host identity unavailable; update/recovery required");
        }
        PublicKey publicKey = certificate.getPublicKey();
        if (!(publicKey instanceof ECPublicKey)) throw new IOException("Original enrolled Host P256 public identity unavailable");
        ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
        // The reference P-256 parameters come from the provider. The key's curve, generator, order
        // and cofactor must each equal them, so a key on any other EC curve is refused.
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec secp256r1 = parameters.getParameterSpec(ECParameterSpec.class);
        ECParameterSpec params = ecPublicKey.getParams();
        if (params == null
            || !params.getCurve().equals(secp256r1.getCurve())
            || !params.getGenerator().equals(secp256r1.getGenerator())
            || !params.getOrder().equals(secp256r1.getOrder())
            || params.getCofactor() != secp256r1.getCofactor()) {
            throw new IOException("Original Host signing curve is unsupported");
        }
        // A named-curve P-256 key in X.509 form is 91 bytes, inside the 64 to 256 byte window. The
        // bytes are decoded and re-encoded through KeyFactory and must come back identical, so
        // only a canonical encoding is hashed.
        byte[] encoded = ecPublicKey.getEncoded();
        if (encoded == null || encoded.length < 64 || encoded.length > 256 || !MessageDigest.isEqual(
            encoded,
            KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded)).getEncoded()
        )) throw new IOException("Original Host public identity encoding is unsupported");
        // The hash is SHA-256 over these exact X.509 bytes in base64url, the same way getOrEnroll
        // derives identityKeyHash. The null pending record marks the identity as existing.
        String hash = Base64Url.encode(MessageDigest.getInstance("SHA-256").digest(encoded));
        return new OriginalSigningIdentity59((PrivateKey) key, hash, Base64Url.encode(encoded), null);
    }

    /** Binds and observes the live confirmed Guest Host credential; returns null when none is saved. */
    static ConfirmedExisting63 observeConfirmedExistingGuest63(Context application, OriginalGuestHostBootstrap63 originalBootstrap)
        throws Exception {
        // A main-looper call fails with the held-custody exception, like every other rejection in
        // this method.
        if (Looper.myLooper() == Looper.getMainLooper()) throw claimedHeld61();
        Context original = application.getApplicationContext();
        Map<String, ?> first = original.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll();
        // The compatibility check sees the live image before the empty test, so it runs even when
        // no Guest credential is saved. It receives a separate LinkedHashMap copy, so any change
        // it makes to that map does not reach first.
        PersonalGuestSetupStore63.requireCompatibleConfirmedImage63(original, new LinkedHashMap<>(first));
        if (first.isEmpty()) return null;
        Map<String, Object> image = Map.copyOf(first);
        // The bootstrap retains the result before any further check, while complete is still
        // false. observed, key, token and device are filled in as each step passes.
        ConfirmedExisting63 result = new ConfirmedExisting63(original, image);
        originalBootstrap.retainOriginalObservedGuest63(result);
        OriginalKeyObservation61 observed = observeOriginalExistingKey61(original);
        result.observed = observed;
        // The direct read and the observation's snapshot must agree, and the image must hold
        // exactly the four credential keys. An extra key of any kind refuses custody.
        if (!image.equals(observed.guestImage) || !image.keySet().equals(Set.of(
            KEY_DEVICE_ID, KEY_TOKEN_CIPHER, KEY_TOKEN_IV, KEY_ENROLLMENT_CONFIRMED
        ))) throw claimedHeld61();
        Object deviceValue = image.get(KEY_DEVICE_ID);
        if (!(deviceValue instanceof String)) throw claimedHeld61();
        String device = (String) deviceValue;
        Object cipher = image.get(KEY_TOKEN_CIPHER);
        Object iv = image.get(KEY_TOKEN_IV);
        // The device must be nine digits, both Base64 strings must be non-empty, and the flag must
        // be exactly Boolean.TRUE.
        if (!device.matches("[0-9]{9}") || !(cipher instanceof String) || ((String) cipher).isEmpty()
            || !(iv instanceof String) || ((String) iv).isEmpty()
            || !Boolean.TRUE.equals(image.get(KEY_ENROLLMENT_CONFIRMED))) throw claimedHeld61();
        // existingKey() throws when there is no signing key, and requireExistingUpgradeIdentity59
        // rejects a NEW identity, so only an existing key can back this credential.
        OriginalSigningIdentity59 key = observed.existingKey();
        result.key = key;
        key.requireExistingUpgradeIdentity59();
        // The saved device must also be the current device code according to SessionStore before
        // its token is decrypted.
        if (!SessionStore.isCurrentDeviceCode(original, device)) throw claimedHeld61();
        String token = readStoredToken(original, device);
        result.token = token;
        result.device = device;
        if (token == null) throw claimedHeld61();
        // complete is set before requireUnchanged63 because that method refuses an incomplete
        // result. The call reads the preferences, key and token once more before the result is
        // returned.
        result.complete = true;
        result.requireUnchanged63();
        return result;
    }

    /** Snapshots the Guest preferences and the existing signing key, if any. */
    static OriginalKeyObservation61 observeOriginalExistingKey61(Context application) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("Existing key observation requires original worker");
        Context original = application.getApplicationContext();
        // Set values are replaced by Set.copyOf, so the snapshot holds unmodifiable sets; other
        // values are stored as read.
        Map<String, Object> image = new HashMap<>();
        for (Map.Entry<String, ?> e : original.getSharedPreferences(
            PREFS, Context.MODE_PRIVATE).getAll().entrySet()) {
            image.put(e.getKey(), e.getValue() instanceof Set
                ? Set.copyOf((Set<?>) e.getValue()) : e.getValue());
        }
        KeyStore store = KeyStore.getInstance(ANDROID_KEYSTORE);
        store.load(null);
        Key privateKey = store.getKey(SIGNING_ALIAS, null);
        Certificate certificate = store.getCertificate(SIGNING_ALIAS);
        OriginalSigningIdentity59 key = null;
        // Private key and certificate both absent means no key (null). Exactly one present throws
        // as partial. Both present go through existingOriginalSigningIdentity59, which opens the
        // Keystore again and applies its full checks.
        if (privateKey != null || certificate != null) {
            if (privateKey == null || certificate == null) throw new IOException("Existing signing key is partial");
            key = existingOriginalSigningIdentity59();
        }
        // Map.copyOf makes the stored image immutable, so later comparisons in requireUnchanged
        // cannot be affected by changes to this map.
        return new OriginalKeyObservation61(original, Map.copyOf(image), key);
    }

    /** Captures Guest custody; a saved Guest token must match the cold journal token. */
    static ClaimedGuestCustody61 captureClaimedDuplicate61(
        HostAssignmentProcessOwner.AuthTicket59 auth, PortalClient portal,
        PortalClient.AccountSession session, HostAssignmentJournal59 store,
        HostAssignmentJournal59.RawRecord raw, String device,
        OriginalKeyObservation61 observation
    ) throws Exception {
        // Null arguments and main-looper calls all give the same held-custody exception, so the
        // caller cannot tell which condition failed.
        if (auth == null || portal == null || session == null || observation == null
            || Looper.myLooper() == Looper.getMainLooper()) throw claimedHeld61();
        // The journal record and the observation are checked on entry and again before returning,
        // so a change during the token comparison is caught by the second pair of checks.
        store.requireColdOriginal(raw, device, session.email());
        observation.requireUnchanged();
        OriginalSigningIdentity59 key = observation.existingKey();
        key.requireExistingUpgradeIdentity59();
        // host is derived from the decrypted journal record. Every later custody check compares
        // tokens against this value with constantToken61.
        String host = HostRegisteredAgentProtocol61.canonicalBytes(store.decryptColdOriginal(raw), 32);
        Map<String, Object> image = observation.guestImage;
        // With no Guest preferences saved there is nothing to compare, and custody rests on the
        // journal alone. A non-empty image must be the full, confirmed four-key image for this
        // device and must decrypt to a token equal to host.
        if (!image.isEmpty()) {
            Object cipher = image.get(KEY_TOKEN_CIPHER);
            Object iv = image.get(KEY_TOKEN_IV);
            if (!image.keySet().equals(Set.of(
                KEY_DEVICE_ID, KEY_TOKEN_CIPHER, KEY_TOKEN_IV, KEY_ENROLLMENT_CONFIRMED
            )) || !device.equals(image.get(KEY_DEVICE_ID))
                || !Boolean.TRUE.equals(image.get(KEY_ENROLLMENT_CONFIRMED))
                || !(cipher instanceof String) || ((String) cipher).isEmpty()
                || !(iv instanceof String) || ((String) iv).isEmpty()) throw claimedHeld61();
            String duplicate = readStoredToken(observation.application, device);
            if (duplicate == null || !constantToken61(host, duplicate)) {
                throw claimedHeld61();
            }
        }
        observation.requireUnchanged();
        store.requireColdOriginal(raw, device, session.email());
        return new ClaimedGuestCustody61(
            auth, portal, session, store, raw, device, host, observation, key
        );
    }

    /** Constant-time compare; the temporary byte copies are zeroed afterwards. */
    private static boolean constantToken61(String left, String right) {
        // Null on either side counts as unequal, and tokens of different lengths also compare
        // unequal through MessageDigest.isEqual.
        if (left == null || right == null) return false;
        byte[] a = left.getBytes(StandardCharsets.US_ASCII);
        byte[] b = right.getBytes(StandardCharsets.US_ASCII);
        try {
            return MessageDigest.isEqual(a, b);
        } finally {
            Arrays.fill(a, (byte) 0);
            Arrays.fill(b, (byte) 0);
        }
    }

    /** Shared failure for held custody; nothing is cleared. */
    private static IOException claimedHeld61() {
        // A new exception is built for each throw, so each one carries the stack trace of its own
        // call site.
        return new IOException("Original saved Host/Guest/key custody is held; no state was cleared");
    }

    /**
     * Returns the signing pair for getOrEnroll and generates it when neither private key nor
     * certificate exists. A half-present entry throws instead of being replaced. For an existing
     * entry, the public half is taken from its certificate.
     */
    private static KeyPair loadOrCreateIdentity() throws Exception {
        KeyStore store = KeyStore.getInstance(ANDROID_KEYSTORE);
        store.load(null);
        PrivateKey privateKey = (PrivateKey) store.getKey(SIGNING_ALIAS, null);
        Certificate certificate = store.getCertificate(SIGNING_ALIAS);
        if (privateKey == null && certificate == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE);
            generator.initialize(new KeyGenParameterSpec.Builder(
                SIGNING_ALIAS,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
            ).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false).build());
            // A newly generated pair is returned directly, without the curve and encoding checks
            // that existingOriginalSigningIdentity59 applies to stored keys.
            return generator.generateKeyPair();
        }
        if (privateKey == null || certificate == null) throw new IOException("The guest Host identity is incomplete");
        return new KeyPair(certificate.getPublicKey(), privateKey);
    }

    /**
     * Returns the AES key used by saveToken and readStoredToken, generating it on first use. GCM,
     * no padding and randomized encryption are fixed when the key is created, which is why
     * saveToken has to let the Keystore choose the IV.
     */
    private static SecretKey loadOrCreateWrappingKey() throws Exception {
        KeyStore store = KeyStore.getInstance(ANDROID_KEYSTORE);
        store.load(null);
        SecretKey existing = (SecretKey) store.getKey(WRAPPING_ALIAS, null);
        if (existing != null) return existing;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        generator.init(new KeyGenParameterSpec.Builder(
            WRAPPING_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }

    /**
     * Holds one snapshot of the Guest preferences and of the checked signing key, if one existed,
     * taken on a worker thread. It keeps no token; callers decrypt that separately through
     * readStoredToken with application.
     */
    final static class OriginalKeyObservation61 {
        private final Context application;
        private final Map<String, Object> guestImage;
        private final OriginalSigningIdentity59 key;

        private OriginalKeyObservation61(
            Context application, Map<String, Object> guestImage,
            OriginalSigningIdentity59 key
        ) {
            this.application = application;
            this.guestImage = guestImage;
            this.key = key;
        }

        /**
         * Takes a fresh snapshot and requires the same preference image, the same key presence
         * and, when a key exists, the same public-key hash. For example, a key absent at capture
         * and created later changes presence from null to non-null and throws, and a replaced key
         * keeps its presence but changes the hash.
         */
        void requireUnchanged() throws Exception {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IOException("Original key reread requires worker");
            }
            OriginalKeyObservation61 reread = observeOriginalExistingKey61(application);
            if (!guestImage.equals(reread.guestImage)
                || (key == null) != (reread.key == null)
                || (key != null && !key.publicKeyHash59().equals(reread.key.publicKeyHash59()))) {
                throw new IOException("Original existing key/Guest image changed");
            }
        }

        /**
         * A null key means the observation found neither a private key nor a certificate under the
         * signing alias.
         */
        OriginalSigningIdentity59 existingKey() throws IOException {
            if (key == null) throw new IOException("Original existing signing key is absent; no key was generated");
            return key;
        }

        /**
         * Prints a fixed label, never preferences, tokens or key data.
         */
        @Override public String toString() {
            return "OriginalExistingKeyObservation61[redacted,no-authority]";
        }
    }

    /** Tracks claimed Guest custody from capture through the registered commit. */
    final static class ClaimedGuestCustody61 {
        private final HostAssignmentProcessOwner.AuthTicket59 auth;
        private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final HostAssignmentJournal59 store;
        private final HostAssignmentJournal59.RawRecord original;
        /**
         * Starts as the captured record and is replaced once by the committed record's fresh()
         * value. Checks compare the caller's record with it by reference.
         */
        private HostAssignmentJournal59.RawRecord acknowledged;
        /**
         * commit and firstBind are each set at most once, and firstBind only while commit is still
         * null.
         */
        private HostAssignmentJournal59.RegisteredCommitted61 commit;
        private HostAssignmentJournal59.FirstBindPending61 firstBind;
        private final String device;
        private final String host;
        private final OriginalKeyObservation61 observation;
        private final OriginalSigningIdentity59 key;

        private ClaimedGuestCustody61(
            HostAssignmentProcessOwner.AuthTicket59 auth, PortalClient portal,
            PortalClient.AccountSession session, HostAssignmentJournal59 store,
            HostAssignmentJournal59.RawRecord original, String device, String host,
            OriginalKeyObservation61 observation, OriginalSigningIdentity59 key
        ) {
            this.auth = auth;
            this.portal = portal;
            this.session = session;
            this.store = store;
            this.original = original;
            acknowledged = original;
            this.device = device;
            this.host = host;
            this.observation = observation;
            this.key = key;
        }

        /**
         * Uses reference comparison, not equals, so only the exact captured objects and the
         * currently acknowledged record match.
         */
        boolean belongsTo(
            HostAssignmentProcessOwner.AuthTicket59 auth, PortalClient portal,
            PortalClient.AccountSession session, HostAssignmentJournal59 store,
            HostAssignmentJournal59.RawRecord raw, OriginalSigningIdentity59 key
        ) {
            return this.auth == auth && this.portal == portal
                && this.session == session && this.store == store
                && acknowledged == raw && this.key == key;
        }

        /**
         * The location result is matched against the original record, and then
         * requireCurrent(original) runs. Because requireCurrent needs original to still be the
         * acknowledged record, this passes only before a commit is acknowledged. A result that
         * still needs confirmation, or that resolves to another device, refuses custody.
         */
        void requireLocation(OriginalRegistrationLocation61.Result actual)
            throws Exception {
            if (actual == null || !actual.belongsTo(auth, portal, session, store, original, observation)
                || !device.equals(actual.resolved()) || actual.needsConfirmation()) {
                throw claimedHeld61();
            }
            requireCurrent(original);
        }

        /** Revalidates the journal record, signing key and saved Guest token for the current stage. */
        void requireCurrent(HostAssignmentJournal59.RawRecord raw) throws Exception {
            // Reference equality with acknowledged means a stale record is refused even when its
            // content is equal.
            if (raw != acknowledged || Looper.myLooper() == Looper.getMainLooper()) throw claimedHeld61();
            store.requireColdOriginal(raw, device, session.email());
            observation.requireUnchanged();
            // The key captured at construction must still hash the same as the observed key, and
            // host must still equal the value derived from this record's decrypted content.
            if (!key.publicKeyHash59().equals(observation.existingKey().publicKeyHash59())
                || !constantToken61(host, HostRegisteredAgentProtocol61.canonicalBytes(
                    store.decryptColdOriginal(raw), 32
                ))) {
                throw claimedHeld61();
            }
            // The saved Guest token is compared only when the captured image had entries, as in
            // captureClaimedDuplicate61.
            if (!observation.guestImage.isEmpty()) {
                String duplicate = readStoredToken(observation.application, device);
                if (!constantToken61(host, duplicate)) {
                    throw claimedHeld61();
                }
            }
            // The observation and journal checks run again after the token reads, so they come
            // both before and after the whole sequence.
            observation.requireUnchanged();
            store.requireColdOriginal(raw, device, session.email());
        }

        /** Accepts a commit only when it and its proof belong to the current record. */
        void acknowledgeRegisteredCommit(
            HostAssignmentJournal59.RegisteredCommitted61 actual,
            HostRegisteredAgentHttp61.Result proof) throws Exception {
            // Once a first bind has been retained, the commit must follow the first bind's pending
            // record rather than the acknowledged one.
            HostAssignmentJournal59.RawRecord before = firstBind == null
                ? acknowledged : firstBind.pendingRaw();
            if (commit != null || actual == null || !actual.belongsTo(store, before, proof)
                || !proof.belongsTo(auth, store, before, portal, session, key)) {
                throw claimedHeld61();
            }
            observation.requireUnchanged();
            // acknowledged moves to the committed record before requireCurrent, so that check runs
            // against the new record. If it throws, commit is already set and any second
            // acknowledgement is refused.
            acknowledged = actual.fresh();
            commit = actual;
            requireCurrent(acknowledged);
        }

        /** Accepts a FIRST_BIND record only when it belongs to this capture. */
        void retainFirstBindPending(HostAssignmentJournal59.FirstBindPending61 actual)
            throws Exception {
            // Only one first bind is accepted, and only before any commit.
            if (firstBind != null || commit != null || actual == null
                || !actual.belongsToCapture(store, original, key)) throw claimedHeld61();
            observation.requireUnchanged();
            firstBind = actual;
            requireFirstBindCurrent(actual);
        }

        /**
         * Requires the retained first-bind record by reference, with no commit yet, on a worker
         * thread. requireImageOnly runs first and last, around the observation rechecks and the
         * comparison of the first bind's token with host and, when Guest data was saved, with the
         * decrypted Guest token.
         */
        void requireFirstBindCurrent(HostAssignmentJournal59.FirstBindPending61 actual)
            throws Exception {
            if (actual != firstBind || commit != null
                || !actual.belongsToCapture(store, original, key)
                || Looper.myLooper() == Looper.getMainLooper()) throw claimedHeld61();
            actual.requireImageOnly();
            observation.requireUnchanged();
            if (!constantToken61(host, actual.token())) {
                throw claimedHeld61();
            }
            if (!observation.guestImage.isEmpty()) {
                String duplicate = readStoredToken(observation.application, device);
                if (!constantToken61(host, duplicate)) {
                    throw claimedHeld61();
                }
            }
            observation.requireUnchanged();
            actual.requireImageOnly();
        }

        /** On the main thread, requires the live Guest image to equal the observed one after the commit. */
        void requirePublicationOnMain(HostAssignmentJournal59.RawRecord raw) throws Exception {
            // Runs only on the main looper after a commit.
            // OriginalKeyObservation61.requireUnchanged refuses the main thread, so this check
            // reads only the preferences and not the Keystore or the token.
            if (raw != acknowledged || commit == null || Looper.myLooper() != Looper.getMainLooper()) throw claimedHeld61();
            // The live image is built the same way observeOriginalExistingKey61 builds its
            // snapshot, with Set values passed through Set.copyOf, before the two are compared.
            Map<String, Object> image = new HashMap<>();
            for (Map.Entry<String, ?> e : observation.application
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll().entrySet()) {
                image.put(e.getKey(), e.getValue() instanceof Set
                    ? Set.copyOf((Set<?>) e.getValue()) : e.getValue());
            }
            if (!observation.guestImage.equals(image)) throw claimedHeld61();
            store.requireColdOriginal(raw, device, session.email());
        }

        @Override public String toString() { return "OriginalClaimedGuestCustody61[negative-only,redacted]"; }
    }

    /** Result of one Guest credential clear; it belongs to its caller only after a fully checked commit. */
    final static class OriginalClear59 {
        private final Context application;
        private final String device;
        private final HostAssignmentProcessOwner.OriginalLocalEffect59 effect;
        private final SharedPreferences originalPreferences;
        private SharedPreferences.Editor originalEditor;
        /**
         * before and after are the images taken around the commit while the class lock is held.
         */
        private Map<String, Object> before;
        private Map<String, Object> after;
        /**
         * The three flags become true in order: commit attempted, commit acknowledged, and the
         * participant recheck after the lock passed.
         */
        private boolean commitAttempted;
        private boolean commitReturned;
        private boolean checkedBodyComplete;
        private Throwable firstFailure;

        private OriginalClear59(Context application, String device,
            HostAssignmentProcessOwner.OriginalLocalEffect59 effect, SharedPreferences originalPreferences) {
            this.application = application;
            this.device = device;
            this.effect = effect;
            this.originalPreferences = originalPreferences;
        }

        /**
         * Requires the same effect and Context objects by reference and an equal device string. It
         * also requires all three flags set and no recorded failure; for example, a clear whose
         * commit returned false has commitReturned false and never matches.
         */
        boolean belongsTo(HostAssignmentProcessOwner.OriginalLocalEffect59 original, Context context, String originalDevice) {
            return effect == original && application == context && device.equals(originalDevice)
                && commitAttempted && commitReturned && checkedBodyComplete && firstFailure == null;
        }

        @Override public String toString() {
            return "OriginalGuestStorageClear[redacted]";
        }
    }

    /** State of one NEW key-generation attempt. */
    static final class FreshKeyAttempt59 {
        private KeyStore originalStore;
        private KeyStore readbackStore;
        private KeyPairGenerator originalGenerator;
        private KeyPair generated;
        private OriginalSigningIdentity59 originalKey;
        private Throwable failure;
        private final HostAssignmentJournal59.FreshPending59 pending;

        private FreshKeyAttempt59(HostAssignmentJournal59.FreshPending59 pending) { this.pending = pending; }

        @Override
        public String toString() {
            return "OriginalNewHostKeyAttempt[redacted]";
        }
    }

    /** Observed confirmed Guest credential with its token and existing signing key. */
    final static class ConfirmedExisting63 {
        private final Context application;
        /**
         * Immutable copy of the preferences first read in observeConfirmedExistingGuest63.
         * requireImageOnMain63 compares the live preferences against it.
         */
        private final Map<String, Object> originalImage;
        private OriginalKeyObservation61 observed;
        private OriginalSigningIdentity59 key;
        private String token;
        private String device;
        /**
         * Set last in observeConfirmedExistingGuest63, and both require methods refuse until it is
         * true.
         */
        private boolean complete;

        private ConfirmedExisting63(Context application, Map<String, Object> originalImage) {
            this.application = application;
            this.originalImage = originalImage;
        }

        /**
         * Worker-thread recheck. The observation is reread before and after; the device must still
         * be current; the key must be the same object the observation holds; and the saved token
         * must still decrypt to the captured one.
         */
        void requireUnchanged63() throws Exception {
            if (!complete || Looper.myLooper() == Looper.getMainLooper()) throw claimedHeld61();
            observed.requireUnchanged();
            if (!SessionStore.isCurrentDeviceCode(application, device)
                || key != observed.existingKey()
                || !constantToken61(token, readStoredToken(application, device))) {
                throw claimedHeld61();
            }
            observed.requireUnchanged();
        }

        /**
         * Main-thread counterpart that skips the Keystore and token decryption. It compares only
         * the raw preference image and the current device code.
         */
        void requireImageOnMain63() throws Exception {
            if (!complete || Looper.myLooper() != Looper.getMainLooper()) throw claimedHeld61();
            if (!originalImage.equals(application.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll())
                || !SessionStore.isCurrentDeviceCode(application, device)) throw claimedHeld61();
        }

        /**
         * These accessors read the fields without checking complete.
         */
        String bearer63() { return token; }
        String device63() { return device; }
        String keyHash63() { return key.publicKeyHash59(); }
        String publicKey63() throws Exception { return key.existingPublicKey61(); }
        OriginalSigningIdentity59 key63() { return key; }

        @Override public String toString() {
            return "OriginalConfirmedExistingGuest63[REDACTED_NOT_AUTHORITY]";
        }
    }

    /** Holds the Keystore private key; only signatures and public key data leave this class. */
    static final class OriginalSigningIdentity59 {
        private final PrivateKey originalPrivateKey;
        private final String originalPublicKeyHash;
        private final String originalPublicKey;
        /**
         * Non-null only for a NEW identity made by createFreshOriginalIdentity59; null marks an
         * identity loaded from the existing Keystore entry. The fresh-only and existing-only
         * methods decide by this field.
         */
        private final HostAssignmentJournal59.FreshPending59 freshPending;

        private OriginalSigningIdentity59(PrivateKey key, String hash, String publicKey, HostAssignmentJournal59.FreshPending59 freshPending) {
            originalPrivateKey = key;
            originalPublicKeyHash = hash;
            originalPublicKey = publicKey;
            this.freshPending = freshPending;
        }

        /** Public key of the NEW identity bound to this pending enrollment. */
        String freshPublicKey59(HostAssignmentJournal59.FreshPending59 original) throws Exception {
            original.requireOriginal59();
            // Requires both that this identity holds this exact pending record and that the
            // pending record accepts this identity through exactKey59.
            if (freshPending != original || !original.exactKey59(this)) {
                throw new IOException("Exact original NEW key required");
            }
            return originalPublicKey;
        }

        /** Signs the NEW enrollment challenge; NEW identities only. */
        String signOriginalFreshChallenge59(HostOwnedFreshHttp59.Preparation original) throws Exception {
            if (freshPending == null) throw new IOException("Existing/Guest identity cannot sign NEW enrollment");
            freshPending.requireOriginal59();
            // The preparation builds the text from this identity, which is signed with
            // SHA256withECDSA, the only digest the key allows.
            String canonical = Objects.requireNonNull(original)
                .canonicalForOriginalIdentity59(this);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(originalPrivateKey);
            signer.update(canonical.getBytes(StandardCharsets.UTF_8));
            return Base64Url.encode(signer.sign());
        }

        /** Fresh identities cannot establish historical upgrade continuity. */
        void requireExistingUpgradeIdentity59() throws IOException {
            if (freshPending != null) throw new IOException("NEW identity cannot establish historical upgrade continuity");
        }

        /** Public key of the existing identity for the pending upgrade. */
        String existingUpgradePublicKey59(HostAssignmentJournal59.UpgradePending59 pending) throws Exception {
            // The existing-only check runs before the pending record is consulted, so a NEW
            // identity fails without touching it.
            requireExistingUpgradeIdentity59();
            pending.requireOriginal59();
            if (!pending.exactKey59(this)) throw new IOException("Exact existing-only upgrade key required");
            return originalPublicKey;
        }

        /** Signs the upgrade challenge with an existing identity. */
        String signOriginalUpgradeChallenge59(HostOwnedUpgradeHttp59.Preparation original) throws Exception {
            requireExistingUpgradeIdentity59();
            String canonical = Objects.requireNonNull(original).canonicalForOriginalIdentity59(this);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(originalPrivateKey);
            signer.update(canonical.getBytes(StandardCharsets.UTF_8));
            return Base64Url.encode(signer.sign());
        }

        /**
         * Base64url SHA-256 of the X.509 public key, as computed in
         * existingOriginalSigningIdentity59. OriginalKeyObservation61 and ClaimedGuestCustody61
         * compare it to detect a replaced key.
         */
        String publicKeyHash59() { return originalPublicKeyHash; }

        /** Public key of an existing (non-NEW) identity. */
        String existingPublicKey61() throws IOException {
            requireExistingUpgradeIdentity59();
            return originalPublicKey;
        }

        /** Signs the FIRST_BIND proof and rechecks the canonical text after signing. */
        String signOriginalFirstBind61(HostFirstCompanyBindingHttp61.Preparation original) throws Exception {
            requireExistingUpgradeIdentity59();
            String canonical = Objects.requireNonNull(original).canonicalForOriginalIdentity61(this);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(originalPrivateKey);
            signer.update(canonical.getBytes(StandardCharsets.UTF_8));
            String proof = Base64Url.encode(signer.sign());
            // The preparation is asked for its canonical text again after signing. A different
            // result means the signed text no longer matches the request, so the proof is dropped
            // with the held-custody exception.
            if (!canonical.equals(original.canonicalForOriginalIdentity61(this))) throw claimedHeld61();
            return proof;
        }

        /** Signs the Company move approval proof. */
        String signOriginalCompanyBind61(HostCompanyMoveApprovalHttp61.Preparation original) throws Exception {
            requireExistingUpgradeIdentity59();
            String canonical = Objects.requireNonNull(original).canonicalForOriginalIdentity61(this);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(originalPrivateKey);
            signer.update(canonical.getBytes(StandardCharsets.UTF_8));
            String proof = Base64Url.encode(signer.sign());
            // Same check as the first-bind signer: a text that changes during signing throws the
            // held-custody exception.
            if (!canonical.equals(original.canonicalForOriginalIdentity61(this))) throw claimedHeld61();
            return proof;
        }

        /** Signs the external Company move request. */
        String signOriginalExternalCompanyMove62(HostExternalCompanyMoveHttp62.Preparation original)
            throws Exception {
            requireExistingUpgradeIdentity59();
            String canonical = Objects.requireNonNull(original).canonicalForOriginalIdentity62(this);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(originalPrivateKey);
            signer.update(canonical.getBytes(StandardCharsets.UTF_8));
            String proof = Base64Url.encode(signer.sign());
            // The canonical text is derived again after signing, and a difference drops the proof.
            if (!canonical.equals(original.canonicalForOriginalIdentity62(this))) {
                throw claimedHeld61();
            }
            return proof;
        }

        /** Signs the same-candidate recovery input. */
        String signOriginalSameCandidate63(
            HostOwnedSameCandidateRecoveryHttp63.SignatureInput original
        ) throws Exception {
            // Only an existing identity may sign recovery input, and the text is checked again
            // after signing.
            requireExistingUpgradeIdentity59();
            String canonical = Objects.requireNonNull(original)
                .canonicalForOriginalIdentity63(this);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(originalPrivateKey);
            signer.update(canonical.getBytes(StandardCharsets.UTF_8));
            String proof = Base64Url.encode(signer.sign());
            if (!canonical.equals(original.canonicalForOriginalIdentity63(this))) {
                throw claimedHeld61();
            }
            return proof;
        }

        /** Signs the assignment challenge. */
        String signOriginalAssignmentChallenge59(HostAssignmentOriginalHttp59.Preparation original) throws Exception {
            // There is no existing-only check, so both NEW and existing identities can sign
            // assignment challenges, and the text is not derived a second time.
            String canonical = Objects.requireNonNull(original).canonicalForOriginalIdentity(this);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(originalPrivateKey);
            signer.update(canonical.getBytes(StandardCharsets.UTF_8));
            return Base64Url.encode(signer.sign());
        }

        /** Signs the registered Host cold challenge. */
        String signOriginalRegisteredCold61(HostRegisteredAgentHttp61.Challenge original)
            throws Exception {
            String canonical = Objects.requireNonNull(original)
                .canonicalForOriginalIdentity61(this);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(originalPrivateKey);
            signer.update(canonical.getBytes(StandardCharsets.UTF_8));
            String proof = Base64Url.encode(signer.sign());
            // A text that changes during signing throws a plain IOException here rather than the
            // held-custody one.
            if (!canonical.equals(original.canonicalForOriginalIdentity61(this))) {
                throw new IOException("Original registered Host proof withdrew during signing");
            }
            return proof;
        }

        /** Signs the cold-start challenge. */
        String signOriginalColdChallenge59(HostAssignedColdHttp59.ColdChallenge original) throws Exception {
            // Either kind of identity can sign here, and the text is derived only once.
            String canonical = Objects.requireNonNull(original).canonicalForOriginalIdentity(this);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(originalPrivateKey);
            signer.update(canonical.getBytes(StandardCharsets.UTF_8));
            return Base64Url.encode(signer.sign());
        }

        /** Signs the browser activation challenge. */
        String signOriginalBrowserActivationChallenge59(HostBrowserActivation59.Challenge original)
            throws Exception {
            // Either kind of identity can sign the activation challenge, and the text is not
            // rechecked after signing.
            String canonical = Objects.requireNonNull(original)
                .canonicalForOriginalIdentity59(this);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(originalPrivateKey);
            signer.update(canonical.getBytes(StandardCharsets.UTF_8));
            return Base64Url.encode(signer.sign());
        }

        /** Signs the browser listener challenge. */
        String signOriginalBrowserListenerChallenge59(HostBrowserListener59.Challenge original)
            throws Exception {
            String canonical = Objects.requireNonNull(original)
                .canonicalForOriginalIdentity59(this);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(originalPrivateKey);
            signer.update(canonical.getBytes(StandardCharsets.UTF_8));
            String proof = Base64Url.encode(signer.sign());
            // The listener text is derived again after signing, and a mismatch throws a plain
            // IOException.
            if (!canonical.equals(original.canonicalForOriginalIdentity59(this))) {
                throw new IOException("Original listener challenge withdrew during signing");
            }
            return proof;
        }

        /** Signs the browser listener End input. */
        String signOriginalBrowserListenerEnd59(HostBrowserListenerEnd59.SignatureInput original)
            throws Exception {
            String canonical = Objects.requireNonNull(original)
                .canonicalForOriginalIdentity59(this);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(originalPrivateKey);
            signer.update(canonical.getBytes(StandardCharsets.UTF_8));
            String proof = Base64Url.encode(signer.sign());
            // A changed End text after signing throws a plain IOException.
            if (!canonical.equals(original.canonicalForOriginalIdentity59(this))) {
                throw new IOException("Original Host End withdrew during signing");
            }
            return proof;
        }

        /** Signs the confirmed existing Guest input. */
        String signOriginalExistingGuest63(OriginalGuestHostBootstrap63.SignatureInput original)
            throws Exception {
            // Restricted to existing identities, matching observeConfirmedExistingGuest63, which
            // also refuses NEW keys.
            requireExistingUpgradeIdentity59();
            String canonical = Objects.requireNonNull(original)
                .canonicalForOriginalIdentity63(this);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(originalPrivateKey);
            signer.update(canonical.getBytes(StandardCharsets.UTF_8));
            String proof = Base64Url.encode(signer.sign());
            if (!canonical.equals(original.canonicalForOriginalIdentity63(this))) {
                throw claimedHeld61();
            }
            return proof;
        }

        /** Signs a manual approval request. */
        String signOriginalManualApproval63(AndroidManualApproval63.SignatureInput original)
            throws Exception {
            // A null input throws IOException here, where most signers call Objects.requireNonNull
            // and so throw NullPointerException.
            if (original == null) throw new IOException("Original typed manual approval required");
            String canonical = original.canonicalForOriginalIdentity63(this);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(originalPrivateKey);
            signer.update(canonical.getBytes(StandardCharsets.UTF_8));
            String proof = Base64Url.encode(signer.sign());
            if (!canonical.equals(original.canonicalForOriginalIdentity63(this))) {
                throw new IOException("Original manual approval changed");
            }
            return proof;
        }

        /** Signs the manual active guard input. */
        String signOriginalManualActiveGuard63(
            AndroidManualApproval63.GuardSignatureInput63 original
        ) throws Exception {
            // A null guard input throws IOException before anything is signed, and a text that
            // changes during signing also throws.
            if (original == null) throw new IOException("Original typed private guard required");
            String canonical = original.canonicalForOriginalIdentity63(this);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(originalPrivateKey);
            signer.update(canonical.getBytes(StandardCharsets.UTF_8));
            String proof = Base64Url.encode(signer.sign());
            if (!canonical.equals(original.canonicalForOriginalIdentity63(this))) {
                throw new IOException("Original private guard changed");
            }
            return proof;
        }

        /** Signs the manual pre-auth input. */
        String signOriginalManualPreauth63(AndroidManualPreauth63.SignatureInput original)
            throws Exception {
            // Either kind of identity can sign, and a text that changes during signing throws the
            // held-custody exception.
            String canonical = Objects.requireNonNull(original)
                .canonicalForOriginalIdentity63(this);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(originalPrivateKey);
            signer.update(canonical.getBytes(StandardCharsets.UTF_8));
            String proof = Base64Url.encode(signer.sign());
            if (!canonical.equals(original.canonicalForOriginalIdentity63(this))) {
                throw claimedHeld61();
            }
            return proof;
        }

        /** Signs the manual notification input. */
        String signOriginalManualNotification63(
            AndroidManualNotifications63.SignatureInput original
        ) throws Exception {
            // Either kind of identity can sign notifications, and the text is checked again after
            // signing.
            String canonical = Objects.requireNonNull(original)
                .canonicalForOriginalIdentity63(this);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(originalPrivateKey);
            signer.update(canonical.getBytes(StandardCharsets.UTF_8));
            String proof = Base64Url.encode(signer.sign());
            if (!canonical.equals(original.canonicalForOriginalIdentity63(this))) {
                throw claimedHeld61();
            }
            return proof;
        }

        /**
         * Returns a fixed label, never key material or hashes.
         */
        @Override public String toString() { return "ExistingOriginalHostSigningIdentity[redacted]"; }
    }
}

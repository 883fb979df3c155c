/*
 * Enrolls a device as a personal guest host by creating its identity and token material, then
 * holding that candidate so it can only move forward. observeAbsent63 first proves the guest
 * preferences are empty and neither Android Keystore alias exists. prepareOriginal63 then
 * generates an EC signing key and an AES-GCM wrapping key, and builds a random bootstrap token and
 * a JSON candidate. After that come persistOriginalUnconfirmed63, one or more
 * prepareOriginalProof63 calls, and finally confirmOriginal63. Every step rechecks the owner, the
 * pending record and the stored preferences image under a lock on GuestHostCredentialStore.class.
 * Any mismatch throws the same held() IOException, and a recorded failure blocks all later steps.
 */
package com.dratara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.dratara.p2p.MiniJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

final class PersonalGuestCandidate63 {

    /**
     * Record of one commitGuestImage63 call: the image before it, the image it meant to write, the
     * image read back, the editor used, and whether commit() was entered and whether it returned
     * true.
     */
    private static final class TokenWrite63 {
        final Map<String, Object> before;
        final Map<String, Object> expected;
        Map<String, Object> actual;
        android.content.SharedPreferences.Editor editor;
        boolean entered;
        boolean returned;

        TokenWrite63(
            Map<String, Object> before,
            Map<String, Object> expected
        ) {
            this.before = before;
            this.expected = expected;
        }
    }

    /**
     * Name of the preferences file that the absence probe reads and commitGuestImage63 rewrites;
     * both go through the same Absent63.preferences instance.
     */
    private static final String PREFS = "front_support_guest_host_v1";
    /**
     * Android Keystore aliases for the signing key pair and the wrapping key; enrollment requires
     * both to be missing before generation and both present afterwards.
     */
    private static final String SIGNING =
        "front_support_guest_host_identity_v1";
    private static final String WRAPPING =
        "front_support_guest_host_token_v1";

    private final HostAssignmentProcessOwner.PersonalGuestSetup63 owner;
    private final PersonalGuestSetupStore63.Pending63 pending;
    private final Absent63 absence;

    private KeyStore readback;
    private KeyPairGenerator signingGenerator;
    private KeyPair pair;
    private KeyGenerator wrappingGenerator;
    private SecretKey wrapping;
    private String device;
    private String instance;
    private String version;
    private String token;
    private byte[] tokenBytes;
    private String publicKey;
    private String keyHash;
    private String candidatePlaintext;
    /**
     * Set by any catch block in this class; once non-null, requireExactOriginal63 throws, so the
     * candidate cannot be used again.
     */
    private Throwable failure;
    /**
     * Becomes true only at the end of prepareOriginal63, so the accessor methods reject a
     * candidate whose preparation did not finish.
     */
    private boolean prepared;
    private SharedPreferences.Editor originalEditor;
    private final List<TokenWrite63> originalWrites = new ArrayList<>();
    private SecureRandom random;
    private Cipher tokenCipher;
    private byte[] tokenEncrypted;
    private byte[] tokenIv;
    /**
     * Last preferences image this object committed and verified; it starts empty to match the
     * empty image proven by observeAbsent63.
     */
    private Map<String, Object> guestImage =
        Collections.emptyMap();
    private boolean unconfirmedSaved;
    private PersonalGuestEnrollmentWire63.RequestData63 request;
    private Signature signer;
    private Signature verifier;
    private String proof;
    /**
     * Highest proof attempt number accepted so far; it starts at 0, so the first attempt must be
     * at least 1.
     */
    private long lastProofAttempt;
    /**
     * tokenCommitEntered is set just before the first commit() and tokenCommitReturned only after
     * a commit() returns true; PersonalConfirmation63 requires both to be true.
     */
    private boolean tokenCommitEntered;
    private boolean tokenCommitReturned;

    private PersonalGuestCandidate63(
        HostAssignmentProcessOwner.PersonalGuestSetup63 owner,
        PersonalGuestSetupStore63.Pending63 pending,
        Absent63 absence
    ) {
        this.owner = owner;
        this.pending = pending;
        this.absence = absence;
    }

    /**
     * Proves the starting state is empty: the preferences file holds nothing, and neither SIGNING
     * nor WRAPPING is in the Android Keystore. The returned Absent63 keeps these observations so
     * that later calls can compare against them.
     */
    static Absent63 observeAbsent63(
        HostAssignmentProcessOwner.PersonalGuestSetup63 owner
    ) throws Exception {
        owner.requireWorker63();
        Absent63 result =
            new Absent63(owner, owner.application63());
        // The result is passed to the owner before any probing, so the owner receives the object
        // even when the probe fails and its failure field is set.
        owner.retainOriginalAbsence63(result);
        try {
            // Reading the preferences and querying the keystore happen under the class-wide lock,
            // so other code that synchronizes on GuestHostCredentialStore.class cannot change them
            // between the two checks.
            synchronized (GuestHostCredentialStore.class) {
                result.preferences =
                    result.application.getSharedPreferences(
                        PREFS,
                        Context.MODE_PRIVATE
                    );
                Map<String, Object> image =
                    image63(result.preferences.getAll());
                result.image = image;
                // Any existing entry means a previous setup is present, so the method stops
                // instead of overwriting it.
                if (!image.isEmpty()) {
                    throw held();
                }
                result.store =
                    KeyStore.getInstance("AndroidKeyStore");
                // The Android Keystore must be loaded with a null parameter before containsAlias
                // can be called; storeLoaded records that this step succeeded.
                result.store.load(null);
                result.storeLoaded = true;
                result.signingPresent =
                    result.store.containsAlias(SIGNING);
                result.wrappingPresent =
                    result.store.containsAlias(WRAPPING);
                if (result.signingPresent
                    || result.wrappingPresent) {
                    throw held();
                }
            }
            // The worker requirement is checked again after the lock, and normal is set only when
            // every check has passed.
            owner.requireWorker63();
            result.normal = true;
        } catch (Exception | Error exception) {
            result.failure = exception;
            throw exception;
        }
        return result;
    }

    /**
     * Creates the candidate: it validates the identifiers, generates and reads back both keystore
     * keys, then draws a 32-byte token and serialises the enrollment candidate JSON. The returned
     * object has been checked once by requireExactOriginal63.
     */
    static PersonalGuestCandidate63 prepareOriginal63(
        HostAssignmentProcessOwner.PersonalGuestSetup63 owner,
        PersonalGuestSetupStore63.Pending63 pending,
        Absent63 absence,
        String deviceId,
        String instanceId,
        String appVersion
    ) throws Exception {
        owner.requireWorker63();
        absence.requireOriginal63(owner);
        pending.requireOriginal63();
        // deviceId must be exactly nine digits ("123456789" passes, "12345678" fails). instanceId
        // must be 8 to 96 characters from letters, digits, dot, underscore and hyphen. appVersion
        // must be 1 to 40 UTF-16 units with no ISO control code points.
        if (
            deviceId == null
                || !deviceId.matches("[0-9]{9}")
                || instanceId == null
                || !instanceId
                    .matches("[A-Za-z0-9._-]{8,96}")
                || appVersion == null
                || appVersion.isEmpty()
                || appVersion.length() > 40
                || appVersion.codePoints().anyMatch(
                    Character::isISOControl
                )
        ) {
            throw held();
        }
        PersonalGuestCandidate63 result =
            new PersonalGuestCandidate63(
                owner,
                pending,
                absence
            );
        // The candidate is handed to the owner before key generation, so a failure later in the
        // try block still leaves the owner holding this object, with its failure set.
        owner.retainOriginalCandidate63(result);
        result.device = deviceId;
        result.instance = instanceId;
        result.version = appVersion;
        try {
            absence.requireOriginal63(owner);
            // The pending record is marked before each provider call, so it shows which key
            // generation was started if that call throws.
            pending.markProviderEntered63(
                "SIGNING_KEY_GENERATION_ENTERED"
            );
            result.signingGenerator =
                KeyPairGenerator.getInstance(
                    "EC",
                    "AndroidKeyStore"
                );
            result.signingGenerator.initialize(
                new KeyGenParameterSpec.Builder(
                    SIGNING,
                    KeyProperties.PURPOSE_SIGN
                        | KeyProperties.PURPOSE_VERIFY
                )
                    .setAlgorithmParameterSpec(
                        new ECGenParameterSpec(
                            "secp256r1"
                        )
                    )
                    .setDigests(
                        KeyProperties.DIGEST_SHA256
                    )
                    .setUserAuthenticationRequired(
                        false
                    )
                    .build()
            );
            result.pair =
                result.signingGenerator
                    .generateKeyPair();
            owner.requireWorker63();
            pending.requireOriginal63();
            // The key is read back through a fresh keystore load rather than trusted from
            // generateKeyPair, and the certificate public key must byte-match the generated one.
            result.readback =
                KeyStore.getInstance("AndroidKeyStore");
            result.readback.load(null);
            PrivateKey privateKey =
                (PrivateKey) result.readback.getKey(
                    SIGNING,
                    null
                );
            Certificate certificate =
                result.readback.getCertificate(
                    SIGNING
                );
            // The key must be hardware-backed (not exportable) and the wrapping key must not exist yet.
            if (
                privateKey == null
                    || certificate == null
                    || !Arrays.equals(
                        result.pair.getPublic()
                            .getEncoded(),
                        certificate.getPublicKey()
                            .getEncoded()
                    )
                    || privateKey.getEncoded()
                        != null
                    || result.readback.containsAlias(
                        WRAPPING
                    )
            ) {
                throw held();
            }
            // From here on the pair is rebuilt from the keystore's own certificate key and private
            // key handle, so later signing uses exactly what the keystore holds.
            result.pair = new KeyPair(
                certificate.getPublicKey(),
                privateKey
            );
            result.publicKey =
                Base64Url.encode(
                    certificate.getPublicKey()
                        .getEncoded()
                );
            result.keyHash =
                AndroidManualPreauthWire63.hash(
                    certificate.getPublicKey()
                        .getEncoded()
                );
            // Wrapping-key generation starts only after the signing key has passed readback, so a
            // failure here leaves the signing alias present with no wrapping key.
            pending.markProviderEntered63(
                "WRAPPING_KEY_GENERATION_ENTERED"
            );
            result.wrappingGenerator =
                KeyGenerator.getInstance(
                    "AES",
                    "AndroidKeyStore"
                );
            result.wrappingGenerator.init(
                new KeyGenParameterSpec.Builder(
                    WRAPPING,
                    KeyProperties.PURPOSE_ENCRYPT
                        | KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes("GCM")
                    .setEncryptionPaddings(
                        "NoPadding"
                    )
                    .setRandomizedEncryptionRequired(
                        true
                    )
                    .build()
            );
            result.wrapping =
                result.wrappingGenerator
                    .generateKey();
            owner.requireWorker63();
            pending.requireOriginal63();
            // A keystore AES key reports null from getEncoded; a non-null value, or a missing
            // alias on readback, stops the process.
            if (
                result.wrapping == null
                    || result.wrapping.getEncoded()
                        != null
                    || result.readback.getKey(
                        WRAPPING,
                        null
                    ) == null
            ) {
                throw held();
            }
            result.random = new SecureRandom();
            result.tokenBytes = new byte[32];
            result.random.nextBytes(
                result.tokenBytes
            );
            result.token =
                Base64Url.encode(
                    result.tokenBytes
                );
            // The raw bytes are zeroed once they are encoded; only the encoded token string is
            // kept.
            Arrays.fill(result.tokenBytes, (byte) 0);
            // A LinkedHashMap keeps the insertion order, so the candidate JSON always lists
            // deviceId, instanceId, appVersion, bootstrapToken, hostIdentityPublicKey and
            // identityKeyHash in that order.
            Map<String, Object> candidate =
                new LinkedHashMap<>();
            candidate.put(
                "deviceId",
                deviceId
            );
            candidate.put(
                "instanceId",
                instanceId
            );
            candidate.put(
                "appVersion",
                appVersion
            );
            candidate.put(
                "bootstrapToken",
                result.token
            );
            candidate.put(
                "hostIdentityPublicKey",
                result.publicKey
            );
            candidate.put(
                "identityKeyHash",
                result.keyHash
            );
            result.candidatePlaintext =
                MiniJson.stringify(candidate);
            result.prepared = true;
            // The full consistency check runs once before returning; at this point guestImage is
            // empty and must still equal the preferences file.
            result.requireExactOriginal63(
                owner,
                pending
            );
            return result;
        } catch (Exception | Error exception) {
            result.failure = exception;
            throw exception;
        }
    }

    /**
     * Central guard used by every other instance method. It checks that the caller passes the same
     * owner and pending objects, that preparation finished with no failure, that the preferences
     * still equal guestImage, and that both aliases still exist. It also checks that the signing
     * certificate still encodes to the stored publicKey.
     */
    void requireExactOriginal63(
        HostAssignmentProcessOwner.PersonalGuestSetup63 actualOwner,
        PersonalGuestSetupStore63.Pending63 actualPending
    ) throws Exception {
        actualOwner.requireWorker63();
        if (
            actualOwner != owner
                || actualPending != pending
                || !prepared
                || failure != null
                || pair == null
                || wrapping == null
        ) {
            throw held();
        }
        pending.requireOriginal63();
        synchronized (GuestHostCredentialStore.class) {
            Map<String, Object> current =
                image63(absence.preferences.getAll());
            // Any change to the preferences made outside commitGuestImage63 shows up here as a
            // mismatch.
            if (!guestImage.equals(current)) {
                throw held();
            }
            Certificate certificate =
                readback.getCertificate(SIGNING);
            if (
                certificate == null
                    || !publicKey.equals(
                        Base64Url.encode(
                            certificate.getPublicKey()
                                .getEncoded()
                        )
                    )
                    || readback.getKey(
                        SIGNING,
                        null
                    ) == null
                    || readback.getKey(
                        WRAPPING,
                        null
                    ) == null
            ) {
                throw held();
            }
        }
        actualOwner.requireWorker63();
    }

    /**
     * Returns the wrapping key only after the full consistency check passes.
     */
    SecretKey originalWrappingKey63(
        HostAssignmentProcessOwner.PersonalGuestSetup63 actualOwner,
        PersonalGuestSetupStore63.Pending63 actualPending
    ) throws Exception {
        requireExactOriginal63(
            actualOwner,
            actualPending
        );
        return wrapping;
    }

    /**
     * Returns the candidate JSON built in prepareOriginal63, after the same check.
     */
    String originalEncryptedCandidatePlaintext63(
        HostAssignmentProcessOwner.PersonalGuestSetup63 actualOwner,
        PersonalGuestSetupStore63.Pending63 actualPending
    ) throws Exception {
        requireExactOriginal63(
            actualOwner,
            actualPending
        );
        return candidatePlaintext;
    }

    /**
     * Returns the identity key hash computed from the certificate's encoded public key, after the
     * same check.
     */
    String originalKeyHash63(
        HostAssignmentProcessOwner.PersonalGuestSetup63 actualOwner,
        PersonalGuestSetupStore63.Pending63 actualPending
    ) throws Exception {
        requireExactOriginal63(
            actualOwner,
            actualPending
        );
        return keyHash;
    }

    /**
     * Passes only if the caller's text is exactly the JSON string built during preparation.
     */
    void requireExactCandidatePlaintext63(
        HostAssignmentProcessOwner.PersonalGuestSetup63 actualOwner,
        PersonalGuestSetupStore63.Pending63 actualPending,
        String plaintext
    ) throws Exception {
        requireExactOriginal63(
            actualOwner,
            actualPending
        );
        if (!candidatePlaintext.equals(plaintext)) {
            throw held();
        }
    }

    /**
     * Writes the first preferences image: the device id, the token encrypted under the wrapping
     * key, its IV, and enrollment_confirmed set to false. It can run only once, because it needs
     * guestImage to be empty and unconfirmedSaved to be false.
     */
    void persistOriginalUnconfirmed63() throws Exception {
        requireExactOriginal63(owner, pending);
        if (unconfirmedSaved || !guestImage.isEmpty()) {
            throw held();
        }
        try {
            tokenCipher =
                Cipher.getInstance(
                    "AES/GCM/NoPadding"
                );
            // No IV is given; the wrapping key was built with randomized encryption required, so
            // the provider chooses the IV and getIV returns it for storage.
            tokenCipher.init(
                Cipher.ENCRYPT_MODE,
                wrapping
            );
            tokenEncrypted =
                tokenCipher.doFinal(
                    token.getBytes(
                        StandardCharsets.US_ASCII
                    )
                );
            tokenIv = tokenCipher.getIV();
            Map<String, Object> target =
                new LinkedHashMap<>();
            target.put("device_id", device);
            target.put(
                "token_cipher",
                Base64.encodeToString(
                    tokenEncrypted,
                    Base64.NO_WRAP
                )
            );
            target.put(
                "token_iv",
                Base64.encodeToString(
                    tokenIv,
                    Base64.NO_WRAP
                )
            );
            // Stored as a Boolean so that confirmOriginal63 can require exactly Boolean.FALSE
            // before switching it to true.
            target.put(
                "enrollment_confirmed",
                false
            );
            commitGuestImage63(target);
            // Set only after commitGuestImage63 has verified the read-back image, so a failed
            // write leaves this false and records the failure.
            unconfirmedSaved = true;
        } catch (Exception | Error exception) {
            failure = exception;
            throw exception;
        }
    }

    /**
     * Builds a signed enrollment request for one numbered attempt. Attempts must lie in 1 to 64
     * and increase strictly: after attempt 3, attempt 3 again fails while attempt 5 passes. The
     * saved unconfirmed image must already exist.
     */
    PersonalGuestSetupStore63.PreparedProof63 prepareOriginalProof63(
        long attempt
    ) throws Exception {
        requireExactOriginal63(owner, pending);
        if (
            !unconfirmedSaved
                || attempt < 1
                || attempt > 64
                || attempt <= lastProofAttempt
        ) {
            throw held();
        }
        // Each attempt draws a fresh 24-byte nonce from the same SecureRandom used for the token.
        byte[] nonce = new byte[24];
        random.nextBytes(nonce);
        // A single clock reading is passed for both time arguments of originalRequest63.
        long signingTime =
            System.currentTimeMillis();
        request =
            PersonalGuestEnrollmentWire63.originalRequest63(
                device,
                instance,
                version,
                token,
                publicKey,
                keyHash,
                signingTime,
                Base64Url.encode(nonce),
                signingTime
            );
        signer =
            Signature.getInstance(
                "SHA256withECDSA"
            );
        signer.initSign(
            pair.getPrivate()
        );
        signer.update(
            request.canonical63()
                .getBytes(StandardCharsets.UTF_8)
        );
        proof =
            Base64Url.encode(
                signer.sign()
            );
        // Verify the fresh signature locally before handing it out.
        verifier =
            Signature.getInstance(
                "SHA256withECDSA"
            );
        verifier.initVerify(
            pair.getPublic()
        );
        verifier.update(
            request.canonical63()
                .getBytes(StandardCharsets.UTF_8)
        );
        // The signature is checked with the public half of the same pair over the same canonical
        // bytes before it is returned.
        if (
            !verifier.verify(
                Base64Url.decode(proof)
            )
        ) {
            throw held();
        }
        // The state is checked again after signing, and lastProofAttempt is raised only when
        // everything has succeeded, so a failed attempt number can be retried.
        requireExactOriginal63(owner, pending);
        lastProofAttempt = attempt;
        return pending.retainEncryptedOriginalProof63(
            this,
            request,
            proof
        );
    }

    /**
     * Confirms that the caller holds the very request object from the latest
     * prepareOriginalProof63 call (a reference comparison) and an equal proof string.
     */
    void requireExactOriginalEnrollment63(
        HostAssignmentProcessOwner.PersonalGuestSetup63 actualOwner,
        PersonalGuestSetupStore63.Pending63 actualPending,
        PersonalGuestEnrollmentWire63.RequestData63 actualRequest,
        String actualProof
    ) throws Exception {
        requireExactOriginal63(
            actualOwner,
            actualPending
        );
        if (
            request != actualRequest
                || proof == null
                || !proof.equals(actualProof)
                || lastProofAttempt < 1
        ) {
            throw held();
        }
    }

    /**
     * Marks enrollment as confirmed once the server receipt matches this owner and proof. It
     * copies the current image, changes only enrollment_confirmed to true and commits it. It then
     * returns a confirmation that carries a hash of the stored image.
     */
    PersonalConfirmation63 confirmOriginal63(
        PersonalGuestEnrollmentHttp63.Committed20163 receipt,
        PersonalGuestSetupStore63.PreparedProof63 prepared
    ) throws Exception {
        requireExactOriginal63(owner, pending);
        receipt.requireOriginal63(
            owner,
            prepared
        );
        // Confirming twice fails, because after the first commit the flag is Boolean.TRUE rather
        // than FALSE.
        if (
            !unconfirmedSaved
                || !Boolean.FALSE.equals(
                    guestImage.get(
                        "enrollment_confirmed"
                    )
                )
        ) {
            throw held();
        }
        Map<String, Object> target =
            new LinkedHashMap<>(guestImage);
        target.put(
            "enrollment_confirmed",
            true
        );
        commitGuestImage63(target);
        requireExactOriginal63(owner, pending);
        // The TreeMap sorts the keys before stringifying, so the hashed JSON is ordered device_id,
        // enrollment_confirmed, token_cipher, token_iv no matter how the map was built.
        return new PersonalConfirmation63(
            this,
            receipt,
            prepared,
            AndroidManualPreauthWire63.hash(
                MiniJson.stringify(
                    new TreeMap<>(guestImage)
                ).getBytes(
                    StandardCharsets.UTF_8
                )
            )
        );
    }

    // Replaces the whole preferences image and checks the stored result matches exactly.
    private void commitGuestImage63(
        Map<String, Object> target
    ) throws Exception {
        owner.requireWorker63();
        pending.requireOriginal63();
        // The write record is added before the lock and the checks, so attempts that fail are also
        // kept in originalWrites.
        TokenWrite63 write =
            new TokenWrite63(
                guestImage,
                new LinkedHashMap<>(target)
            );
        originalWrites.add(write);
        synchronized (GuestHostCredentialStore.class) {
            // The file must still match the last verified image before it is overwritten;
            // otherwise the write is refused.
            if (
                !guestImage.equals(
                    image63(
                        absence.preferences.getAll()
                    )
                )
            ) {
                throw held();
            }
            originalEditor =
                absence.preferences.edit();
            write.editor = originalEditor;
            // clear() makes the commit replace the whole file, so keys missing from target do not
            // survive.
            originalEditor.clear();
            for (Map.Entry<String, Object> item
                : target.entrySet()) {
                Object value = item.getValue();
                if (value instanceof String) {
                    String text =
                        (String) value;
                    originalEditor.putString(
                        item.getKey(),
                        text
                    );
                } else if (
                    value instanceof Boolean
                ) {
                    Boolean flag =
                        (Boolean) value;
                    originalEditor.putBoolean(
                        item.getKey(),
                        flag
                    );
                } else {
                    // Only String and Boolean values can be written, which matches what image63
                    // accepts on read-back.
                    throw held();
                }
            }
            // Entered is set before commit(), so if commit() throws or returns false, entered is
            // true while returned stays false.
            tokenCommitEntered = true;
            write.entered = true;
            if (!originalEditor.commit()) {
                throw held();
            }
            tokenCommitReturned = true;
            write.returned = true;
            // The image is read back after the commit and must equal target exactly; only then
            // does guestImage move to the new image.
            write.actual =
                image63(
                    absence.preferences.getAll()
                );
            if (!target.equals(write.actual)) {
                throw held();
            }
            // The stored copy is unmodifiable, so guestImage cannot change except through this
            // method.
            guestImage =
                Collections.unmodifiableMap(
                    new LinkedHashMap<>(target)
                );
        }
        owner.requireWorker63();
        pending.requireOriginal63();
    }

    /**
     * Result of confirmOriginal63, tying the candidate, the server receipt, the prepared proof and
     * the hash of the confirmed image together.
     */
    static final class PersonalConfirmation63 {
        private final PersonalGuestCandidate63 original;
        private final PersonalGuestEnrollmentHttp63.Committed20163 receipt;
        private final PersonalGuestSetupStore63.PreparedProof63 proof;
        private final String imageHash;

        private PersonalConfirmation63(
            PersonalGuestCandidate63 original,
            PersonalGuestEnrollmentHttp63.Committed20163 receipt,
            PersonalGuestSetupStore63.PreparedProof63 proof,
            String imageHash
        ) {
            this.original = original;
            this.receipt = receipt;
            this.proof = proof;
            this.imageHash = imageHash;
        }

        /**
         * Repeats the candidate check and the receipt check, then requires the stored image to say
         * confirmed and at least one commit to have returned true.
         */
        void requireOriginal63(
            HostAssignmentProcessOwner.PersonalGuestSetup63 actualOwner,
            PersonalGuestSetupStore63.Pending63 actualPending
        ) throws Exception {
            original.requireExactOriginal63(
                actualOwner,
                actualPending
            );
            receipt.requireOriginal63(
                actualOwner,
                proof
            );
            if (
                !Boolean.TRUE.equals(
                    original.guestImage.get(
                        "enrollment_confirmed"
                    )
                )
                    || !original.tokenCommitEntered
                    || !original.tokenCommitReturned
            ) {
                throw held();
            }
        }

        /**
         * Both accessors return the hash of the sorted confirmed image that confirmOriginal63
         * computed.
         */
        String originalPublicReceiptDigest63() {
            return imageHash;
        }

        String originalGuestImageHash63() {
            return imageHash;
        }
    }

    /**
     * Returns fixed text, so logging this object shows none of the token, keys or identifiers it
     * holds.
     */
    @Override
    public String toString() {
        return "OriginalPersonalGuestCandidate63[REDACTED_NOT_ENROLLED]";
    }

    /**
     * Evidence from observeAbsent63 that the preferences were empty and neither alias existed.
     */
    static final class Absent63 {

        private final HostAssignmentProcessOwner.PersonalGuestSetup63 owner;
        private final Context application;
        private SharedPreferences preferences;
        private Map<String, Object> image;
        private KeyStore store;
        private boolean normal;
        private Throwable failure;
        private boolean storeLoaded;
        private boolean signingPresent;
        private boolean wrappingPresent;

        private Absent63(
            HostAssignmentProcessOwner.PersonalGuestSetup63 owner,
            Context application
        ) {
            this.owner = owner;
            this.application = application;
        }

        /**
         * Valid only while nothing has been created: once prepareOriginal63 generates a key, or
         * anything is written to the preferences, this check throws.
         */
        void requireOriginal63(
            HostAssignmentProcessOwner.PersonalGuestSetup63 actual
        ) throws Exception {
            actual.requireWorker63();
            // The cached flags and the empty image from the probe must all still show a clean
            // start, and the probe must have finished with normal set.
            if (
                actual != owner
                    || !normal
                    || failure != null
                    || !storeLoaded
                    || signingPresent
                    || wrappingPresent
                    || !image.isEmpty()
            ) {
                throw held();
            }
            // The live state is checked again under the shared lock, so a change made after the
            // probe is detected.
            synchronized (GuestHostCredentialStore.class) {
                if (
                    !image.equals(
                        image63(
                            preferences.getAll()
                        )
                    )
                        || store.containsAlias(SIGNING)
                        || store.containsAlias(WRAPPING)
                ) {
                    throw held();
                }
            }
            actual.requireWorker63();
        }

        @Override
        public String toString() {
            return "OriginalPersonalGuestAbsence63[NEGATIVE_NOT_PERMISSION]";
        }
    }

    // Snapshot of the preferences; only String and Boolean values are accepted.
    private static Map<String, Object> image63(
        Map<String, ?> raw
    ) throws IOException {
        // A LinkedHashMap copy wrapped as unmodifiable keeps the preferences order. Comparisons
        // use Map.equals, which ignores order.
        Map<String, Object> target =
            new LinkedHashMap<>();
        for (Map.Entry<String, ?> item
            : raw.entrySet()) {
            if (
                !(item.getValue() instanceof String)
                    && !(item.getValue() instanceof Boolean)
            ) {
                throw held();
            }
            target.put(
                item.getKey(),
                item.getValue()
            );
        }
        return Collections.unmodifiableMap(target);
    }

    /**
     * Every refusal in this class throws this same IOException text, so callers cannot tell which
     * check failed from the message.
     */
    private static IOException held() {
        return new IOException(
            "Original personal Host candidate remains held; do not reset, replace keys or create another candidate"
        );
    }
}

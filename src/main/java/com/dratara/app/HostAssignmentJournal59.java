/*
 * Persists this phone's host assignment and runs multi-step enrollment, upgrade, recovery, binding
 * and move flows through a journal entry stored beside it. Callers read a RawRecord snapshot and
 * pass it back into each step, and every step first proves that snapshot still equals both stored
 * preference images. Each write returns a new snapshot that must be used next. A flow begins an
 * Entry under the "pending" key and advances its stage through journal(). It ends with a commit
 * that removes the entry, or with fail(), which keeps or deletes it.
 */
package com.dratara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The persistent record of this phone's host assignment. The record (device, account email,
 * alias, the encrypted device bearer credential, the backend head it was last seen at) and at
 * most one open journal entry of a flow in progress live in one private preferences file. Every
 * write is one synchronous commit that first checks the record the caller holds is still the
 * stored one, and then checks that nothing but the written keys changed. Before the journal is
 * first written, an assignment kept by HostAccountStore in the old format reads as
 * ASSIGNED_LEGACY.
 */
final class HostAssignmentJournal59 {
    /** Renaming the file, a key or the alias orphans the stored record and its credential. */
    private static final String PREFS = "front_support_host_assignment_v59";
    private static final String KEY_FORMAT = "format";
    /**
     * Incremented by every write, so a snapshot taken before any commit no longer equals the
     * stored image even if all other values were rewritten unchanged.
     */
    private static final String KEY_SERIAL = "serial";
    private static final String KEY_DEVICE = "device_id";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_ASSIGNED = "locally_assigned";
    private static final String KEY_REVISION = "revision";
    private static final String KEY_ENROLLMENT = "enrollment_id";
    private static final String KEY_TOKEN_IV = "token_iv";
    private static final String KEY_TOKEN_CIPHER = "token_cipher";
    /**
     * A JSON object with the backend head (revision, sequence, version) and the identity tuple,
     * read back through parseMap; an unparseable value quarantines the record.
     */
    private static final String KEY_METADATA = "metadata";
    /**
     * The open journal entry as a JSON object (kind, id, stage, failed, fields); its candidate
     * credential lives separately in KEY_PENDING_IV and KEY_PENDING_CIPHER.
     */
    private static final String KEY_PENDING = "pending";
    private static final String KEY_PENDING_IV = "pending_iv";
    private static final String KEY_PENDING_CIPHER = "pending_cipher";
    /**
     * Stored as an int; RawRecord compares it with Integer.valueOf(FORMAT), so only a stored
     * Integer 59 marks the journal's own record.
     */
    private static final int FORMAT = 59;
    /**
     * Android Keystore alias of the AES key that encrypts every credential this format writes,
     * both pending candidates and the committed token.
     */
    private static final String WRAPPING_ALIAS = "front_support_host_assignment_v59";
    /** The old format: HostAccountStore's file and key. */
    private static final String LEGACY_PREFS = "fronts_support_host_account";
    private static final String LEGACY_EMAIL = "email";
    private static final String LEGACY_ALIAS = "alias";
    private static final String LEGACY_TOKEN_IV = "device_token_iv";
    private static final String LEGACY_TOKEN_CIPHER = "device_token_cipher";
    /**
     * Keystore alias of the old format's key; recordToken uses it only when a snapshot's
     * credential came from the legacy file.
     */
    private static final String LEGACY_ALIAS_KEY = "fronts_support_device_credential_v1";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * Used only for the 32 random bytes of a NEW enrollment's bearer credential.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Journal stages, in order; a failure after KEY_ATTEMPT leaves the entry held. */
    private static final String BEGUN = "BEGUN", KEY_ATTEMPT = "KEY_ATTEMPT",
        PREPARED = "PREPARED", EXECUTED = "EXECUTED", INITIALIZING = "INITIALIZING",
        PROSPECTIVE = "PROSPECTIVE", STAGED = "STAGED", REQUESTED = "REQUESTED",
        RECEIPT = "RECEIPT", RECOVERED = "RECOVERED";

    /** State of the stored record. */
    enum Classification {
        /** Nothing stored in either format. */
        EMPTY_LEGACY,
        /** An assignment stored by the old format only. */
        ASSIGNED_LEGACY,
        /** The journal's own record, assigned or not, with no open entry. */
        READY_LOCAL,
        /** A journal entry is open or was left held by a failure. */
        PENDING_LOCAL,
        /** A partial or unreadable image; nothing may act on it. */
        QUARANTINED
    }

    private final Context application;
    /**
     * The journal's own file; every write in this class goes through its editor.
     */
    private final SharedPreferences preferences;
    /**
     * The old format's file; nothing here writes to it, it is only read into each snapshot's
     * legacyImage.
     */
    private final SharedPreferences legacy;
    /** The account an external move reserved the current record for. */
    private HostAssignmentProcessOwner.MoveAccount62 moveSource;

    HostAssignmentJournal59(Context context) {
        application = context.getApplicationContext();
        // Both files are opened from the application context, so all journal instances in the
        // process see the same SharedPreferences objects.
        preferences = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        legacy = application.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE);
    }

    // ----- reading -----

    /** A new snapshot of the stored record; two reads are never the same object. */
    RawRecord readOriginal() {
        // Locks on the class rather than the instance, so reads by any journal instance cannot
        // interleave with another instance's write.
        synchronized (HostAssignmentJournal59.class) {
            // Each call builds a new RawRecord over fresh copies of both images, which is why
            // snapshot identity can mark which read a caller holds.
            return new RawRecord(this, AndroidHostLicensePolicy.preferenceImage59(preferences),
                AndroidHostLicensePolicy.preferenceImage59(legacy));
        }
    }

    /** Throws unless raw came from this journal and the stored images still equal its images. */
    private void requireCurrent(RawRecord raw) throws IOException {
        // A snapshot read through another journal instance is rejected even when it describes the
        // same files, because ownership is checked by identity.
        if (raw == null || raw.store != this) throw held("foreign record");
        synchronized (HostAssignmentJournal59.class) {
            // Whole-map equality includes the serial, so any commit since the snapshot was read
            // makes it stale, even one that wrote the same values.
            if (!raw.image.equals(AndroidHostLicensePolicy.preferenceImage59(preferences))
                || !raw.legacyImage.equals(AndroidHostLicensePolicy.preferenceImage59(legacy))) {
                throw held("record changed");
            }
        }
    }

    /**
     * Unlike the other checks it answers false instead of throwing when the snapshot is stale or
     * foreign.
     */
    boolean freshEmptyShape59(RawRecord raw) {
        try {
            requireCurrent(raw);
        } catch (IOException stale) {
            return false;
        }
        // True for nothing stored in either format, or for an initialized journal record that is
        // unassigned and carries no ciphertext.
        return raw.classification == Classification.EMPTY_LEGACY
            || (raw.classification == Classification.READY_LOCAL && !raw.locallyAssigned
                && raw.token == null);
    }

    void requireFreshEmptyOriginal59(RawRecord raw) throws IOException {
        if (!freshEmptyShape59(raw)) throw held("NEW enrollment needs an empty record");
    }

    /** An assigned record at rest, of this device and account. */
    void requireColdOriginal(RawRecord raw, String device, String email) throws IOException {
        requireCurrent(raw);
        // A null email, or one differing from the stored email in any character, is refused before
        // the classification is looked at.
        if (email == null || !email.equals(raw.email)) throw held("cold account");
        if (raw.classification == Classification.ASSIGNED_LEGACY) {
            // The old format kept no device ID: it belongs to the device code this phone shows.
            if (!SessionStore.isCurrentDeviceCode(application, device)) throw held("cold device");
            // The device check was done through SessionStore, because a legacy snapshot's deviceId
            // is always the empty string.
            return;
        }
        // A local record must be assigned, must carry both IV and ciphertext, and must name this
        // exact device ID.
        if (raw.classification != Classification.READY_LOCAL || !raw.locallyAssigned
            || raw.token == null || !raw.deviceId.equals(device)) {
            throw held("cold record");
        }
    }

    void requireUpgradeLegacyOriginal59(RawRecord raw, String device, String email, String alias)
            throws IOException {
        requireColdOriginal(raw, device, email);
        // A legacy record without an alias reads as "", so only an empty alias argument matches
        // it; a null alias is always refused.
        if (raw.classification != Classification.ASSIGNED_LEGACY || alias == null
            || !alias.equals(raw.alias)) {
            throw held("upgrade needs the legacy record");
        }
    }

    void requireOriginalUnassignedGuestImage63(RawRecord raw) throws IOException {
        requireCurrent(raw);
        // Only the journal's own record with no assignment and no ciphertext passes, for example
        // the one initializeEmptyOriginal writes.
        if (raw.classification != Classification.READY_LOCAL || raw.locallyAssigned
            || raw.token != null) {
            throw held("unassigned record required");
        }
    }

    /** The device bearer credential of an assigned record at rest. */
    String decryptColdOriginal(RawRecord raw) throws Exception {
        requireCurrent(raw);
        // A legacy record passes as is; any other classification, including an open entry, passes
        // only when it is locally assigned with both token halves stored.
        if (raw.classification != Classification.ASSIGNED_LEGACY
            && (raw.token == null || !raw.locallyAssigned)) {
            throw held("no stored credential");
        }
        return recordToken(raw);
    }

    /** The record's stored credential, under the key of the format that wrote it. */
    private static String recordToken(RawRecord raw) throws Exception {
        // token() then requires the decrypted text to be a canonical 32-byte credential, so a
        // wrong key or corrupt value surfaces as an exception rather than a bad token.
        return token(decrypt(raw.legacyBase ? LEGACY_ALIAS_KEY : WRAPPING_ALIAS, raw.token));
    }

    /** The credential of the journal's own assigned record. */
    String decryptOriginal(RawRecord raw) throws Exception {
        requireCurrent(raw);
        // Narrows decryptColdOriginal to the journal's own record, so a legacy record is refused
        // here even though it has a credential.
        if (raw.classification != Classification.READY_LOCAL) throw held("local record required");
        return decryptColdOriginal(raw);
    }

    RawRecord initializeEmptyOriginal(RawRecord raw) throws IOException {
        requireCurrent(raw);
        // Only a record with nothing stored in either file can be initialized; an ASSIGNED_LEGACY
        // record must go through the upgrade flow instead.
        if (raw.classification != Classification.EMPTY_LEGACY) throw held("record is not empty");
        Map<String, Object> puts = new LinkedHashMap<>();
        puts.put(KEY_FORMAT, FORMAT);
        puts.put(KEY_ASSIGNED, false);
        // A fresh record's own revision: the personal guest setup reserves against it as a UUID.
        puts.put(KEY_REVISION, UUID.randomUUID().toString());
        // The returned snapshot replaces raw; raw itself is stale from here on because the serial
        // moved.
        return write(raw, puts);
    }

    // ----- cold metadata -----

    boolean hasRetainedColdMetadata59(RawRecord raw) throws IOException {
        requireCurrent(raw);
        // A missing metadata key parses to an empty map, so this is false both for a never-written
        // and for a cleared head.
        return !raw.metadata.isEmpty();
    }

    /** The stored head must not be later than the head the backend shows now. */
    void requireColdHeadNotSuccessor(RawRecord raw, String revision, String sequence, long version)
            throws IOException {
        requireCurrent(raw);
        // With no stored head there is nothing to order against, so any backend head is accepted.
        if (raw.metadata.isEmpty()) return;
        // A stored head without a numeric version reads as -1, so it never exceeds a non-negative
        // backend version.
        long storedVersion = number(raw.metadata.get("version"));
        int order = compareSequence(String.valueOf(raw.metadata.get("sequence")), sequence);
        // Example: stored version 5 against backend 4 throws; 5/"12" against 5/"11" throws; 5/"11"
        // against 5/"11" with another revision throws; stored 5 against backend 6 passes whatever
        // the sequences are.
        if (storedVersion > version || (storedVersion == version && order > 0)
            || (storedVersion == version && order == 0
                && !String.valueOf(raw.metadata.get("revision")).equals(revision))) {
            throw held("stored head succeeds the backend head");
        }
    }

    /** The stored tuple must name the same Host identity; the account side may have moved. */
    void requireColdTupleNotSuccessor(RawRecord raw, String owner, String company, String intent,
            String keyHash) throws IOException {
        requireCurrent(raw);
        // Owner, company and keyHash must be present, but only keyHash is compared with the stored
        // tuple, so owner and company may differ.
        if (owner == null || company == null || keyHash == null) throw held("cold tuple");
        if (!raw.metadata.isEmpty() && !keyHash.equals(raw.metadata.get("keyHash"))) {
            throw held("stored identity differs");
        }
    }

    /** With a fresh admission the backend head must be exactly the one retained at commit. */
    void requireFreshColdCurrentHead59(HostAssignmentProcessOwner.FreshColdAdmission59 admission,
            RawRecord raw, String revision, String sequence, long version) throws IOException {
        if (admission == null) throw held("fresh admission required");
        // The admission vouches for this journal and snapshot first; only then is the stored head
        // compared.
        admission.requireOriginalWorker59(this, raw);
        requireCurrent(raw);
        // Unlike requireColdHeadNotSuccessor, an empty stored head fails here, and revision,
        // sequence and version must all be equal, not merely not later.
        if (raw.metadata.isEmpty()
            || !revision.equals(raw.metadata.get("revision"))
            || !sequence.equals(raw.metadata.get("sequence"))
            || number(raw.metadata.get("version")) != version) {
            throw held("fresh head is not current");
        }
    }

    ColdCommitted59 commitOriginalColdMetadata(RawRecord raw, HostAssignedColdHttp59.ColdReceipt cold)
            throws Exception {
        requireCurrent(raw);
        // The receipt must have been produced for this journal and this exact snapshot, so a
        // receipt from another read cannot be committed.
        if (cold == null || !cold.belongsTo(this, raw)) throw held("foreign cold receipt");
        cold.requireOriginalStoreAdmission();
        // The receipt's own device and email must describe the cold record being updated.
        requireColdOriginal(raw, cold.device(), cold.email());
        // The credential hash is passed as null, so the stored head carries no credentialHash
        // entry after a cold commit.
        Map<String, Object> metadata = metadata(cold.revision(), cold.sequence(), cold.version(),
            cold.owner(), cold.company(), cold.intent(), cold.identityKeyHash(), null);
        Map<String, Object> puts = new LinkedHashMap<>();
        puts.put(KEY_METADATA, json(metadata));
        // For a legacy record only the metadata and the serial land in the journal file, which
        // RawRecord still treats as an empty journal, so the record stays ASSIGNED_LEGACY.
        if (raw.classification == Classification.READY_LOCAL) puts.put(KEY_REVISION, cold.revision());
        return new ColdCommitted59(this, raw, cold, write(raw, puts));
    }

    // ----- registered scope -----

    RegisteredCommitted61 commitRegisteredScope61(RawRecord raw, HostRegisteredAgentHttp61.Result proof)
            throws Exception {
        requireCurrent(raw);
        // The proof must have been taken over this journal and this exact snapshot.
        if (proof == null || !proof.belongsToStore(this, raw)) throw held("foreign registered proof");
        Map<String, Object> scope = proof.scopeForStore();
        FirstBindPending61 firstBind = proof.firstBindPendingForStore61();
        ExternalMovePending62 move = proof.externalMovePendingForStore62();
        // Builds the head and identity values from the scope, and refuses a scope whose device
        // differs from a stored device ID.
        Map<String, Object> puts = scopeValues(raw, scope);
        java.util.Set<String> removes = java.util.Set.of();
        if (firstBind != null || move != null) {
            // At most one of the two flows is in play; the first bind wins if the proof carries
            // both.
            Entry entry = firstBind != null ? firstBind.entry : move.entry;
            entry.requireOriginal();
            // The snapshot passed in must be the entry's latest write and the entry must have
            // journaled its receipt, so the scope commit closes exactly that flow.
            if (entry.raw != raw || !RECEIPT.equals(entry.stage)) throw held("bind receipt required");
            // Only the entry key is removed; the pending IV and ciphertext keys are not in this
            // set.
            removes = java.util.Set.of(KEY_PENDING);
        } else if (raw.pending != null) {
            // Without a flow that owns it, an open journal entry blocks a registered-scope commit.
            throw held("open journal entry");
        }
        RawRecord fresh = write(raw, puts, removes);
        // Stored on the move so ownsFinalImage62 can later recognise this exact snapshot as the
        // move's result.
        if (move != null) move.finalImage = fresh;
        return new RegisteredCommitted61(this, raw, proof, fresh);
    }

    private Map<String, Object> scopeValues(RawRecord raw, Map<String, Object> scope)
            throws IOException {
        // A legacy snapshot has an empty device ID, so only a journal record with a stored device
        // can reject a scope for naming another device.
        if (!raw.deviceId.isEmpty()
            && !raw.deviceId.equals(HostRegisteredAgentProtocol61.device(scope))) {
            throw held("scope device");
        }
        Map<String, Object> puts = new LinkedHashMap<>();
        // Intent is passed as null and is therefore left out of the stored head, while both hashes
        // from the scope are kept.
        puts.put(KEY_METADATA, json(metadata(
            HostRegisteredAgentProtocol61.text(scope, "headRevision"),
            HostRegisteredAgentProtocol61.text(scope, "headSequence"),
            HostRegisteredAgentProtocol61.number(scope, "authorizationVersion"),
            HostRegisteredAgentProtocol61.text(scope, "provenanceOwnerAccountId"),
            HostRegisteredAgentProtocol61.text(scope, "companyId"), null,
            HostRegisteredAgentProtocol61.bytes(scope, "identityKeyHash"),
            HostRegisteredAgentProtocol61.bytes(scope, "credentialHash"))));
        // Only a record in this format mirrors the head revision into KEY_REVISION; a legacy-based
        // record reads its revision from metadata instead.
        if (raw.format) puts.put(KEY_REVISION, HostRegisteredAgentProtocol61.text(scope, "headRevision"));
        return puts;
    }

    /** A registered scope the backend reports must be this device with this credential. */
    void requireRegisteredCandidate61(RawRecord raw, String device, String email,
            Map<String, Object> scope) throws Exception {
        requireColdOriginal(raw, device, email);
        // Ties the reported scope to this device and to the hash of the credential actually
        // stored, not merely to account data.
        requireScope(raw, device, scope);
    }

    void requireRegisteredMoveCandidate62(HostAssignmentProcessOwner.MoveAccount62 account,
            RawRecord raw, String device, String email, Map<String, Object> scope) throws Exception {
        // The move reservation must already be held by this account before the scope is compared.
        requireCurrentMoveSource62(account, raw, device, email);
        requireScope(raw, device, scope);
    }

    private void requireScope(RawRecord raw, String device, Map<String, Object> scope)
            throws Exception {
        // The stored credential is decrypted and hashed with SHA-256, and the result must equal
        // the scope's credentialHash byte-encoded value.
        if (scope == null || !device.equals(HostRegisteredAgentProtocol61.device(scope))
            || !bearerHash(decryptColdOriginal(raw)).equals(
                HostRegisteredAgentProtocol61.bytes(scope, "credentialHash"))) {
            throw held("registered scope");
        }
    }

    // ----- the generic mutation (assign, unassign, reuse, initialize) -----

    Pending beginOriginal(RawRecord raw, String id, String operation) throws IOException {
        requireCurrent(raw);
        // Generic mutations start only from the journal's own record at rest; a legacy or pending
        // record must take another path.
        if (raw.classification != Classification.READY_LOCAL || id == null || operation == null) {
            throw held("mutation needs a local record");
        }
        // The entry is written before returning, so the stored record shows an open ORIGINAL entry
        // from this point on.
        Entry entry = begin(raw, "ORIGINAL", id, Map.of("operation", operation), null, null);
        return new Pending(entry, operation, null, null);
    }

    /**
     * Nothing is stored here; the candidate is only encrypted under the journal's key and returned
     * with its metadata.
     */
    Credential encryptOriginalCandidate(String email, String alias, String token, String device)
            throws Exception {
        // token(token) refuses anything but a canonical 32-byte credential before it is encrypted,
        // while the hash is computed over the argument as given.
        return new Credential(this, email, alias, HostRegisteredAgentProtocol61.canonicalDevice(device),
            encrypt(WRAPPING_ALIAS, token(token)), bearerHash(token));
    }

    Pending journalProspectiveOriginal(Pending pending, Credential credential, String device,
            String credentialHash, String requestDigest, String expectedRevision,
            String expectedSequence, String hostKeyHash, String companyIntentRevision)
            throws Exception {
        pending.entry.requireOriginal();
        // Prospective data can only be journaled once, straight after beginOriginal.
        requireStage(pending.entry, BEGUN);
        // A null credential is allowed and later means unassign; a present one must belong to this
        // journal and match the device and hash being journaled.
        if (credential != null && (credential.store != this || !credential.device.equals(device)
            || !credential.hash.equals(credentialHash))) {
            throw held("foreign candidate");
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("device", device);
        fields.put("credentialHash", credentialHash);
        fields.put("requestDigest", requestDigest);
        fields.put("expectedRevision", expectedRevision);
        fields.put("expectedSequence", expectedSequence);
        fields.put("hostKeyHash", hostKeyHash);
        fields.put("companyIntentRevision", companyIntentRevision);
        // The candidate ciphertext goes into the pending keys only when there is a candidate;
        // otherwise the entry carries no cipher.
        pending.entry.journal(PROSPECTIVE, fields, credential == null ? null : credential.cipher);
        return new Pending(pending.entry, pending.operation, credential, null);
    }

    void requireProspectiveOriginal(Pending pending, Credential candidate, String credentialHash,
            String requestDigest) throws IOException {
        pending.entry.requireOriginal();
        requireStage(pending.entry, PROSPECTIVE);
        // Compares the credential by identity, so an equal copy made by another
        // encryptOriginalCandidate call does not match.
        if (pending.credential != candidate
            || !Objects.equals(pending.entry.fields.get("credentialHash"), credentialHash)
            || !Objects.equals(pending.entry.fields.get("requestDigest"), requestDigest)) {
            throw held("prospective entry differs");
        }
    }

    /** The backend's expected head must be the head the record holds. */
    void requireOriginalColdPreparation59(Pending pending, String expectedRevision,
            String expectedSequence, String actor, String company, String intent, String keyHash)
            throws IOException {
        pending.entry.requireOriginal();
        Map<String, Object> stored = pending.entry.raw.metadata;
        // Actor, company and keyHash must be present, but only keyHash is compared with the stored
        // head.
        if (actor == null || company == null || keyHash == null) throw held("preparation tuple");
        // With no stored head any expectation passes; otherwise the backend's expected revision
        // and sequence must equal what the record holds.
        if (!stored.isEmpty() && (!Objects.equals(stored.get("revision"), expectedRevision)
            || !Objects.equals(stored.get("sequence"), expectedSequence)
            || !Objects.equals(stored.get("keyHash"), keyHash))) {
            throw held("preparation is not the stored head");
        }
    }

    Pending stageOriginal(Pending pending, Credential credential, String device, String revision)
            throws Exception {
        pending.entry.requireOriginal();
        // Staging must follow the prospective step directly; a second stageOriginal on the same
        // entry fails because the stage is no longer PROSPECTIVE.
        requireStage(pending.entry, PROSPECTIVE);
        if (pending.credential != credential
            || !Objects.equals(pending.entry.fields.get("device"), device) || revision == null) {
            throw held("staged entry differs");
        }
        // Journaling the revision makes it survive a restart before finalizeOriginal writes it
        // into KEY_REVISION.
        pending.entry.journal(STAGED, Map.of("revision", revision), null);
        return new Pending(pending.entry, pending.operation, credential, revision);
    }

    /** Commits the staged mutation once its local effects are sealed, closing the entry. */
    Finalized finalizeOriginal(Pending pending, HostAssignmentProcessOwner.EffectsSeal seal)
            throws Exception {
        Entry entry = pending.entry;
        entry.requireOriginal();
        requireStage(entry, STAGED);
        if (seal == null) throw held("effects seal required");
        Map<String, Object> puts = new LinkedHashMap<>();
        String metadata = null;
        // Only INITIALIZE and REUSE take a new stored head from the seal; other operations just
        // have the seal confirm it covers this pending step.
        if ("INITIALIZE".equals(pending.operation) || "REUSE".equals(pending.operation)) {
            HostAssignmentProcessOwner.FinalColdMetadata59 cold =
                seal.retainOriginalFinalColdMetadata59(this, pending);
            metadata = json(metadata(cold.revision(), cold.sequence(), cold.version(), cold.actor(),
                cold.company(), cold.intent(), cold.key(), (String) entry.fields.get("credentialHash")));
        } else {
            seal.requireOriginal(this, pending);
        }
        // The entry and its candidate keys are removed in the same commit that writes the outcome,
        // so the record never shows both.
        java.util.Set<String> removes = new java.util.HashSet<>(java.util.Set.of(KEY_PENDING,
            KEY_PENDING_IV, KEY_PENDING_CIPHER));
        Credential credential = pending.credential;
        puts.put(KEY_REVISION, pending.revision);
        // A null credential unassigns: the token, head, email and alias go, while the device ID
        // key stays.
        if (credential == null) {
            puts.put(KEY_ASSIGNED, false);
            removes.addAll(java.util.Set.of(KEY_TOKEN_IV, KEY_TOKEN_CIPHER, KEY_METADATA, KEY_EMAIL,
                KEY_ALIAS));
        } else {
            puts.put(KEY_ASSIGNED, true);
            puts.put(KEY_DEVICE, credential.device);
            puts.put(KEY_EMAIL, credential.email);
            puts.put(KEY_ALIAS, credential.alias);
            // The candidate was encrypted under WRAPPING_ALIAS, so the committed token no longer
            // needs the legacy key.
            puts.put(KEY_TOKEN_IV, credential.cipher[0]);
            puts.put(KEY_TOKEN_CIPHER, credential.cipher[1]);
        }
        // write applies removes before puts, so a head set here survives even when the unassign
        // branch listed KEY_METADATA for removal.
        if (metadata != null) puts.put(KEY_METADATA, metadata);
        RawRecord fresh = write(entry.raw, puts, removes);
        // Closed only after the commit succeeded; a failed write leaves the entry open for fail().
        entry.closed = true;
        return new Finalized(this, pending, fresh);
    }

    // ----- NEW enrollment -----

    FreshPending59 beginFreshOriginal59(RawRecord raw, String device, String email, String alias)
            throws Exception {
        requireFreshEmptyOriginal59(raw);
        // 32 random bytes become the bearer credential, which canonicalBytes(value, 32) later
        // accepts as a 43-character base64url string.
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String token = Base64Url.encode(bytes);
        // Only the byte array is cleared; the encoded String still holds the credential until it
        // is encrypted below.
        java.util.Arrays.fill(bytes, (byte) 0);
        Map<String, Object> fields = new LinkedHashMap<>();
        // The enrollment UUID doubles as the entry id.
        fields.put("enrollment", UUID.randomUUID().toString());
        fields.put("device", HostRegisteredAgentProtocol61.canonicalDevice(device));
        fields.put("email", Objects.requireNonNull(email));
        fields.put("alias", Objects.requireNonNull(alias));
        // Only the SHA-256 hash of the new credential is kept in plain fields; the credential
        // itself goes only into the encrypted pending keys.
        fields.put("credentialHash", bearerHash(token));
        // begin needs a record with no open entry, which requireFreshEmptyOriginal59 has already
        // narrowed to an empty or unassigned one.
        Entry entry = begin(raw, "FRESH", (String) fields.get("enrollment"), fields,
            encrypt(WRAPPING_ALIAS, token), null);
        return new FreshPending59(entry);
    }

    void journalFreshPreparation59(FreshPending59 pending, HostOwnedFreshHttp59.Preparation preparation)
            throws IOException {
        pending.requireOriginal59();
        // The stage is not checked here; a key must have been retained first, which retainKey59
        // allows only after beginKeyAttempt59.
        if (preparation == null || pending.key == null) throw held("fresh preparation");
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("challenge", preparation.challenge59());
        fields.put("digest", preparation.digest59());
        fields.put("actor", preparation.actor59());
        fields.put("company", preparation.company59());
        fields.put("intent", preparation.intent59());
        fields.put("keyHash", preparation.keyHash59());
        // Everything the backend prepared is journaled before the holder keeps the object, so a
        // held entry can be compared later by requireOriginalPreparedFields63.
        pending.entry.journal(PREPARED, fields, null);
        pending.preparation = preparation;
    }

    void retainFreshEnrollment59(FreshPending59 pending, HostOwnedFreshHttp59.NoHeadReceipt receipt)
            throws IOException {
        pending.requireOriginal59();
        requireStage(pending.entry, PREPARED);
        if (receipt == null) throw held("fresh enrollment receipt");
        // Only the receipt's outcome is journaled; the receipt object is kept in memory for the
        // INITIALIZE check.
        pending.entry.journal(EXECUTED, Map.of("outcome", receipt.outcome59()), null);
        pending.enrollmentReceipt = receipt;
    }

    void journalFreshInitialize59(FreshPending59 pending,
            HostAssignmentOriginalHttp59.Preparation preparation) throws Exception {
        pending.requireOriginal59();
        requireStage(pending.entry, EXECUTED);
        // The INITIALIZE must carry exactly what the NEW enrollment committed.
        if (preparation == null || pending.enrollmentReceipt == null) throw held("fresh initialize");
        // The receipt confirms that the INITIALIZE carries exactly what the enrollment committed,
        // for the key retained on this holder.
        pending.enrollmentReceipt.requireActualInitialize59(preparation, pending.key);
        pending.initialize = journalInitialize(pending.entry, preparation);
    }

    void retainFreshPolicy59(FreshPending59 pending, AndroidHostLicensePolicy.FreshRequired59 policy)
            throws IOException {
        // The policy must declare this holder as its own; retainPolicy then accepts it only once.
        retainPolicy(pending, policy, policy != null && policy.belongsTo(pending));
    }

    RawRecord commitFreshInitialized59(FreshPending59 pending,
            HostAssignmentOriginalHttp59.OperationReceipt receipt, CapabilityAuthorizationState floors)
            throws Exception {
        // The enrollment UUID is stored under KEY_ENROLLMENT with the assigned record.
        return commitOwned(pending, receipt, floors, pending.enrollment59());
    }

    /** The licence receipt is kept once, and only one written for this very entry. */
    private static void retainPolicy(OwnedPending59 pending, Object policy, boolean belongs)
            throws IOException {
        pending.requireOriginal59();
        // A second policy for the same holder is refused, even one that belongs to it.
        if (!belongs || pending.policy != null) throw held("licence policy");
        pending.policy = policy;
    }

    private RawRecord commitOwned(OwnedPending59 pending,
            HostAssignmentOriginalHttp59.OperationReceipt receipt, CapabilityAuthorizationState floors,
            String enrollment) throws Exception {
        pending.requireOriginal59();
        // A commit without a retained licence policy is refused before the receipt is even looked
        // at.
        if (pending.policy == null) throw held("licence policy required before commit");
        return commitInitialized(pending.entry, pending.initialize, receipt, floors, enrollment);
    }

    void failFreshOriginal59(FreshPending59 pending, Throwable failure) {
        // Once a key may exist the entry stays, held, for same-candidate recovery.
        pending.entry.fail(failure, !BEGUN.equals(pending.entry.stage));
    }

    // ----- explicit upgrade of the legacy record -----

    UpgradePending59 beginUpgradeOriginal59(RawRecord raw, String device, String email, String alias,
            GuestHostCredentialStore.OriginalSigningIdentity59 key) throws Exception {
        // The upgrade starts only from an ASSIGNED_LEGACY record of this device, account and
        // alias.
        requireUpgradeLegacyOriginal59(raw, device, email, alias);
        if (key == null) throw held("upgrade key");
        // Decrypts the old credential under the legacy key, so it can be re-encrypted under this
        // format's key for the pending entry.
        String token = decryptColdOriginal(raw);
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("upgrade", UUID.randomUUID().toString());
        fields.put("device", HostRegisteredAgentProtocol61.canonicalDevice(device));
        fields.put("email", email);
        fields.put("alias", alias);
        fields.put("keyHash", key.publicKeyHash59());
        fields.put("credentialHash", bearerHash(token));
        // The same credential, now under WRAPPING_ALIAS, sits in the pending keys, so
        // commitInitialized can move it into the token keys unchanged.
        Entry entry = begin(raw, "UPGRADE", (String) fields.get("upgrade"), fields,
            encrypt(WRAPPING_ALIAS, token), null);
        return new UpgradePending59(entry, key);
    }

    void journalUpgradePreparation59(UpgradePending59 pending,
            HostOwnedUpgradeHttp59.Preparation preparation) throws IOException {
        pending.requireOriginal59();
        // Preparation must follow begin directly.
        requireStage(pending.entry, BEGUN);
        if (preparation == null) throw held("upgrade preparation");
        pending.entry.journal(PREPARED, Map.of("version", preparation.version59()), null);
        pending.preparation = preparation;
    }

    void retainUpgradeBinding59(UpgradePending59 pending, HostOwnedUpgradeHttp59.NoHeadReceipt receipt)
            throws IOException {
        pending.requireOriginal59();
        requireStage(pending.entry, PREPARED);
        // The backend binding can be retained once; a second receipt is refused.
        if (receipt == null || pending.binding != null) throw held("upgrade binding");
        // The stage advances without extra fields; the receipt object is kept only in memory.
        pending.entry.journal(EXECUTED, Map.of(), null);
        pending.binding = receipt;
    }

    void journalUpgradeInitialize59(UpgradePending59 pending,
            HostAssignmentOriginalHttp59.Preparation preparation) throws Exception {
        pending.requireOriginal59();
        requireStage(pending.entry, EXECUTED);
        if (preparation == null) throw held("upgrade initialize");
        // The binding receipt checks the INITIALIZE against the upgrade key and the journaled
        // alias.
        pending.binding.requireActualInitialize59(preparation, pending.key, pending.alias59());
        pending.initialize = journalInitialize(pending.entry, preparation);
    }

    void retainUpgradePolicy59(UpgradePending59 pending, AndroidHostLicensePolicy.UpgradeRequired59 policy)
            throws IOException {
        retainPolicy(pending, policy, policy != null && policy.belongsTo(pending));
    }

    RawRecord commitUpgradeInitialized59(UpgradePending59 pending,
            HostAssignmentOriginalHttp59.OperationReceipt receipt, CapabilityAuthorizationState floors)
            throws Exception {
        // Both the binding and, in commitOwned, the licence policy must be retained before the
        // INITIALIZE receipt is written.
        if (pending.binding == null) throw held("upgrade binding required before commit");
        return commitOwned(pending, receipt, floors, null);
    }

    void failUpgradeOriginal59(UpgradePending59 pending, Throwable failure) {
        // Before the backend bound anything the legacy record is intact, so the entry goes.
        pending.entry.fail(failure, !BEGUN.equals(pending.entry.stage)
            && !PREPARED.equals(pending.entry.stage));
    }

    // ----- same-candidate recovery of a held NEW enrollment -----

    void requireSameCandidateLogin63(RawRecord raw, String device, String email, String alias)
            throws IOException {
        requireCurrent(raw);
        Entry.Image held = raw.pending;
        // Only a failed FRESH or SAME_CANDIDATE entry that reached PREPARED, shown by its
        // journaled challenge, can be resumed, and only for the same device, email and alias.
        if (raw.classification != Classification.PENDING_LOCAL || held == null
            || !("FRESH".equals(held.kind) || "SAME_CANDIDATE".equals(held.kind)) || !held.failed
            || held.fields.get("challenge") == null
            || !Objects.equals(held.fields.get("device"), device)
            || !Objects.equals(held.fields.get("email"), email)
            || !Objects.equals(held.fields.get("alias"), alias)) {
            throw held("no held NEW candidate for this account");
        }
    }

    SameCandidateObservation63 observeSameCandidate63(RawRecord raw, String device, String email,
            GuestHostCredentialStore.OriginalSigningIdentity59 key, BooleanSupplier current)
            throws IOException {
        requireCurrent(raw);
        Entry.Image held = raw.pending;
        if (held == null) throw held("no held candidate");
        // The alias is taken from the held entry itself, so only device and email are effectively
        // compared here.
        requireSameCandidateLogin63(raw, device, email, (String) held.fields.get("alias"));
        // The sign-in must still be current, and the key must hash to the keyHash that retainKey59
        // journaled for the held enrollment.
        if (key == null || current == null || !current.getAsBoolean()
            || !key.publicKeyHash59().equals(held.fields.get("keyHash"))) {
            throw held("candidate key differs");
        }
        return new SameCandidateObservation63(this, raw, key, current);
    }

    String decryptSameCandidate63(SameCandidateObservation63 observation) throws Exception {
        observation.requireOriginal63();
        // Reads the held candidate from the pending keys of the observed snapshot, which must
        // still be the stored one.
        return token(decrypt(WRAPPING_ALIAS, observation.raw.pending.cipher));
    }

    SameCandidateRequest63 reserveSameCandidateRequest63(SameCandidateObservation63 observation,
            PortalClient portal, PortalClient.AccountSession session, String company,
            HostOwnedSameCandidateRecoveryHttp63.Support63 support) throws Exception {
        observation.requireOriginal63();
        if (support == null || company == null) throw held("support required");
        // The support object claims the reservation for this observation, portal, session, key and
        // company before any request object exists.
        support.claimForReservation63(observation, portal, session, observation.key, company);
        // The session hash is the SHA-256 of the canonical 32-byte session token, so a malformed
        // token fails here.
        return new SameCandidateRequest63(observation, portal, session, company, support,
            bearerHash(HostRegisteredAgentProtocol61.canonicalBytes(session.token(), 32)));
    }

    SameCandidateContinuation63 beginSameCandidateContinuation63(SameCandidateRequest63 request,
            HostOwnedSameCandidateRecoveryHttp63.Committed committed, PortalClient portal,
            PortalClient.AccountSession session, GuestHostCredentialStore.OriginalSigningIdentity59 key,
            BooleanSupplier current) throws Exception {
        request.requireOriginal63();
        // The continuation must use the same portal, session and key the request was reserved
        // with.
        if (committed == null || current == null || !request.matches63(portal, session, key)) {
            throw held("same-candidate continuation");
        }
        committed.requireOriginalMetadata63(request);
        RawRecord raw = request.observation.raw;
        String token = decryptSameCandidate63(request.observation);
        // Copies every held field, enrollment and keyHash included, and adds the new request id.
        Map<String, Object> fields = new LinkedHashMap<>(raw.pending.fields);
        fields.put("requestId", request.requestId);
        // Passing the held image as replaces lets begin overwrite that failed entry instead of
        // refusing because an entry is open; the credential gets a new IV.
        Entry entry = begin(raw, "SAME_CANDIDATE", request.requestId, fields,
            encrypt(WRAPPING_ALIAS, token), raw.pending);
        // The new entry starts at BEGUN and moves to RECOVERED at once, which
        // journalSameCandidateInitialize63 requires.
        entry.journal(RECOVERED, Map.of(), null);
        return new SameCandidateContinuation63(entry, request, token, current);
    }

    void journalSameCandidateInitialize63(SameCandidateContinuation63 continuation,
            HostAssignmentOriginalHttp59.Preparation preparation) throws IOException {
        continuation.requireOriginal63();
        requireStage(continuation.entry, RECOVERED);
        // journalInitialize compares the credential hash with the one copied from the held entry,
        // so only the original candidate can be initialized.
        continuation.initialize = journalInitialize(continuation.entry, preparation);
    }

    void retainSameCandidatePolicy63(SameCandidateContinuation63 continuation,
            AndroidHostLicensePolicy.SameCandidateRequired63 policy) throws IOException {
        continuation.requireOriginal63();
        // The policy must belong to this continuation and can be set once.
        if (policy == null || !policy.belongsTo(continuation) || continuation.policy != null) {
            throw held("same-candidate licence policy");
        }
        continuation.policy = policy;
    }

    RawRecord commitSameCandidateInitialized63(SameCandidateContinuation63 continuation,
            HostAssignmentOriginalHttp59.OperationReceipt receipt, CapabilityAuthorizationState floors)
            throws Exception {
        continuation.requireOriginal63();
        // The policy is checked again at commit time, not only when it was retained.
        if (continuation.policy == null || !continuation.policy.belongsTo(continuation)) {
            throw held("same-candidate policy");
        }
        // The enrollment id copied from the held FRESH entry is what gets stored under
        // KEY_ENROLLMENT.
        return commitInitialized(continuation.entry, continuation.initialize, receipt, floors,
            (String) continuation.entry.fields.get("enrollment"));
    }

    void failSameCandidateContinuation63(SameCandidateContinuation63 continuation, Throwable failure) {
        // Always held: once recovery began, a failure keeps the entry for another attempt.
        continuation.entry.fail(failure, true);
    }

    // ----- company binding (first bind, existing-key bind) -----

    FirstBindPending61 beginFirstBind61(HostAssignmentProcessOwner.AuthTicket59 auth, RawRecord raw,
            HostFirstCompanyBindingHttp61.Preview preview,
            GuestHostCredentialStore.OriginalSigningIdentity59 key,
            GuestHostCredentialStore.ClaimedGuestCustody61 claimed, BooleanSupplier current)
            throws Exception {
        if (preview == null || claimed == null) throw held("first binding preview");
        // The preview must have been produced for this auth ticket, journal and snapshot while the
        // custody is still current.
        preview.requireBeforePending(auth, this, raw, current);
        FirstBindPending61 pending = beginBind(raw, key, claimed, current, preview, null);
        // The claimed custody keeps the pending binding so it can be matched later.
        claimed.retainFirstBindPending(pending);
        return pending;
    }

    FirstBindPending61 beginExistingCompanyBind61(HostAssignmentProcessOwner.AuthTicket59 auth,
            RawRecord raw, HostCompanyMoveApprovalHttp61.Preview preview,
            GuestHostCredentialStore.OriginalSigningIdentity59 key,
            GuestHostCredentialStore.ClaimedGuestCustody61 claimed, BooleanSupplier current)
            throws Exception {
        if (preview == null || claimed == null) throw held("company binding preview");
        preview.requireBeforePending(auth, this, raw, current);
        FirstBindPending61 pending = beginBind(raw, key, claimed, current, null, preview);
        claimed.retainFirstBindPending(pending);
        return pending;
    }

    private FirstBindPending61 beginBind(RawRecord raw,
            GuestHostCredentialStore.OriginalSigningIdentity59 key,
            GuestHostCredentialStore.ClaimedGuestCustody61 claimed, BooleanSupplier current,
            HostFirstCompanyBindingHttp61.Preview first, HostCompanyMoveApprovalHttp61.Preview move)
            throws Exception {
        // Key and custody are checked before any record condition, and the custody must still be
        // current now.
        if (key == null || current == null || !current.getAsBoolean()) throw held("binding custody");
        // This only checks the record's own shape (assigned and at rest); a legacy record supplies
        // the phone's device code because it has no device ID.
        requireColdOriginal(raw, raw.classification == Classification.ASSIGNED_LEGACY
            ? SessionStore.getOrCreateCode(application) : raw.deviceId, raw.email);
        // The random binding UUID is both the entry id and its only field; no credential is
        // journaled for a binding.
        String binding = UUID.randomUUID().toString();
        Entry entry = begin(raw, first != null ? "FIRST_BIND" : "COMPANY_BIND", binding,
            Map.of("binding", binding), null, null);
        return new FirstBindPending61(entry, raw, key, claimed, current, first, move);
    }

    // ----- external company move -----

    /** Reserves the current record as the source of the account's external move. */
    void transferSuccessfulProducerForMove62(HostAssignmentProcessOwner.MoveAccount62 account,
            RawRecord raw) throws IOException {
        // The record must be cold for the account's device and session email before it can be
        // reserved.
        requireColdOriginal(raw, account.device, account.session.email());
        synchronized (this) {
            // The same account may reserve again; a different account is refused while this one
            // holds the reservation.
            if (moveSource != null && moveSource != account) throw held("another move holds the record");
            moveSource = account;
        }
    }

    void requireCurrentMoveSource62(HostAssignmentProcessOwner.MoveAccount62 account, RawRecord raw,
            String device, String email) throws IOException {
        synchronized (this) {
            // Checks the reservation under the instance lock before the record check, which takes
            // the class lock.
            if (account == null || moveSource != account) throw held("move source not reserved");
        }
        requireColdOriginal(raw, device, email);
    }

    String decryptMoveSource62(HostAssignmentProcessOwner.MoveAccount62 account, RawRecord raw)
            throws Exception {
        requireCurrentMoveSource62(account, raw, account.device, account.session.email());
        // Returns the stored credential under whichever key wrote it, once the reservation and
        // record shape are confirmed.
        return decryptColdOriginal(raw);
    }

    ExternalMovePending62 beginExternalCompanyMove62(HostAssignmentProcessOwner.MoveAccount62 account,
            PortalClient portal, RawRecord raw, HostExternalCompanyMoveHttp62.PendingRow row,
            GuestHostCredentialStore.OriginalSigningIdentity59 key,
            GuestHostCredentialStore.OriginalKeyObservation61 observation,
            PortalClient.AccountSession session, HostExternalCompanyMoveHttp62.Source source,
            BooleanSupplier current) throws Exception {
        // Custody must still be current, and every move object must be present.
        if (row == null || source == null || observation == null || current == null
            || !current.getAsBoolean()) {
            throw held("external move custody");
        }
        // The row must have been obtained for this account, portal, session, journal, snapshot and
        // key.
        row.requireForOriginalJournal62(account, portal, session, this, raw, key);
        // The device comes from the row and the email from the session, so the reserved record
        // must match both.
        requireCurrentMoveSource62(account, raw, row.device(), session.email());
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("device", row.device());
        fields.put("email", session.email());
        fields.put("expectation", row.displayMetadata());
        fields.put("source", source.negativeSourceMetadata62());
        // The backend's original request id becomes the entry id; no credential is journaled for a
        // move.
        Entry entry = begin(raw, "EXTERNAL_MOVE", row.originalRequestId(), fields, null, null);
        return new ExternalMovePending62(entry, account, portal, session, key, row, source, current);
    }

    // ----- recovery of an external move left held -----

    RecoveryImage62 observeExternalRecovery62(HostExternalMoveRecovery62 recovery, RawRecord raw,
            String device, String email) throws IOException {
        requireCurrent(raw);
        Entry.Image held = raw.pending;
        // The held entry must be an external move of this device and email, over a record that
        // still has a stored credential.
        if (recovery == null || held == null || !"EXTERNAL_MOVE".equals(held.kind)
            || !Objects.equals(held.fields.get("device"), device)
            || !Objects.equals(held.fields.get("email"), email) || raw.token == null) {
            throw held("no held external move for this account");
        }
        return new RecoveryImage62(this, recovery, raw);
    }

    String decryptExternalRecovery62(RecoveryImage62 image) throws Exception {
        image.requireOriginal();
        // The token comes from the record, legacy-keyed or not, rather than from the pending keys.
        return recordToken(image.raw);
    }

    RecoveryAcknowledged62 acknowledgeExternalRecovery62(RecoveryImage62 image,
            HostExternalMoveRecovery62.ColdProof cold) throws Exception {
        image.requireOriginal();
        if (cold == null || !cold.belongsTo(image.recovery, image)) throw held("foreign recovery proof");
        // The scope the recovery proof carries is validated and turned into head values exactly as
        // a registered commit would.
        Map<String, Object> puts = scopeValues(image.raw, cold.scopeForJournal());
        // Only the entry key is removed, in the same commit as the new head.
        RawRecord fresh = write(image.raw, puts, java.util.Set.of(KEY_PENDING));
        return new RecoveryAcknowledged62(this, image, cold, fresh);
    }

    // ----- journal entry plumbing -----

    private Entry begin(RawRecord raw, String kind, String id, Map<String, Object> fields,
            String[] cipher, Entry.Image replaces) throws IOException {
        requireCurrent(raw);
        // replaces is compared by identity: null means no entry may be open, and only the exact
        // held image passed in may be replaced.
        if (raw.pending != replaces || raw.classification == Classification.QUARANTINED) {
            throw held("another journal entry is open");
        }
        Entry entry = new Entry(this, kind, id, fields);
        entry.raw = raw;
        // The entry exists in storage before begin returns, and its raw becomes the snapshot of
        // that write.
        entry.write(cipher);
        return entry;
    }

    private HostAssignmentOriginalHttp59.Preparation journalInitialize(Entry entry,
            HostAssignmentOriginalHttp59.Preparation preparation) throws IOException {
        if (preparation == null) throw held("initialize preparation");
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("initializeDigest", preparation.digest());
        fields.put("initializeCredentialHash", preparation.credentialHash());
        // The INITIALIZE must carry the credential journaled for this entry; the check runs before
        // anything is written.
        if (!Objects.equals(preparation.credentialHash(), entry.fields.get("credentialHash"))) {
            throw held("initialize credential differs");
        }
        // From INITIALIZING on, requireInitializeExecute59 and requireInitialize63 accept this
        // exact preparation.
        entry.journal(INITIALIZING, fields, null);
        return preparation;
    }

    /** Writes the assigned record an INITIALIZE receipt confirms and closes the entry. */
    private RawRecord commitInitialized(Entry entry, HostAssignmentOriginalHttp59.Preparation prepared,
            HostAssignmentOriginalHttp59.OperationReceipt receipt, CapabilityAuthorizationState floors,
            String enrollment) throws Exception {
        entry.requireOriginal();
        requireStage(entry, INITIALIZING);
        // The receipt must answer this preparation, repeat the journaled credential hash, and
        // carry an authorization version no lower than the greatest one recorded in floors.
        if (receipt == null || prepared == null || !receipt.belongsTo(prepared) || floors == null
            || !Objects.equals(receipt.credentialHash(), entry.fields.get("credentialHash"))
            || receipt.authorizationVersion() < floors.greatestRecordedMetadata59()) {
            throw held("initialize receipt");
        }
        Map<String, Object> puts = new LinkedHashMap<>();
        // Writing FORMAT makes later snapshots read this record rather than the old format's,
        // which stays untouched in its own file.
        puts.put(KEY_FORMAT, FORMAT);
        puts.put(KEY_ASSIGNED, true);
        puts.put(KEY_DEVICE, entry.fields.get("device"));
        puts.put(KEY_EMAIL, entry.fields.get("email"));
        puts.put(KEY_ALIAS, entry.fields.get("alias"));
        puts.put(KEY_REVISION, receipt.revision());
        // The pending IV and ciphertext are moved as they are, so the committed token is the
        // candidate journaled at begin, under WRAPPING_ALIAS.
        puts.put(KEY_TOKEN_IV, entry.raw().image.get(KEY_PENDING_IV));
        puts.put(KEY_TOKEN_CIPHER, entry.raw().image.get(KEY_PENDING_CIPHER));
        puts.put(KEY_METADATA, json(metadata(receipt.revision(), receipt.sequence(),
            receipt.authorizationVersion(), prepared.actor(), prepared.company(),
            prepared.companyIntent(), prepared.keyHash(), receipt.credentialHash())));
        // Only the NEW enrollment and same-candidate paths pass an enrollment id; the upgrade
        // passes null and the key is not written.
        if (enrollment != null) puts.put(KEY_ENROLLMENT, enrollment);
        RawRecord fresh = write(entry.raw(), puts, java.util.Set.of(KEY_PENDING, KEY_PENDING_IV,
            KEY_PENDING_CIPHER));
        // The entry is closed only after the commit, so a failed write leaves it open for fail().
        entry.closed = true;
        return fresh;
    }

    private static void requireStage(Entry entry, String stage) throws IOException {
        // Stage names are compared exactly, so every step accepts only the single stage the
        // previous step wrote.
        if (!stage.equals(entry.stage)) throw held("journal stage " + entry.stage + " is not " + stage);
    }

    private RawRecord write(RawRecord expected, Map<String, Object> puts) throws IOException {
        return write(expected, puts, java.util.Set.of());
    }

    /**
     * One synchronous commit over the record the caller holds. The serial changes on every
     * commit, so a rewrite with equal values still makes every earlier snapshot stale; the after
     * image must equal the before image with exactly these changes.
     */
    private RawRecord write(RawRecord expected, Map<String, Object> puts, java.util.Set<String> removes)
            throws IOException {
        synchronized (HostAssignmentJournal59.class) {
            // Checked again inside the class lock, so no other write through this class can land
            // between the check and the commit.
            requireCurrent(expected);
            Map<String, Object> image = new LinkedHashMap<>(expected.image);
            // A first write starts from serial 0, so the first committed image carries serial 1.
            long serial = image.get(KEY_SERIAL) instanceof Long ? (Long) image.get(KEY_SERIAL) : 0L;
            SharedPreferences.Editor editor = preferences.edit();
            // Removes run before puts, so a key listed in both ends up with the put value.
            for (String key : removes) {
                editor.remove(key);
                image.remove(key);
            }
            for (Map.Entry<String, Object> put : puts.entrySet()) {
                Object value = put.getValue();
                // A null value is a removal, which is how metadata and pending entries drop
                // optional keys.
                if (value == null) {
                    editor.remove(put.getKey());
                    image.remove(put.getKey());
                    continue;
                }
                // Booleans, Integers and Longs keep their types; everything else, JSON strings
                // included, is stored as its string form.
                if (value instanceof Boolean) editor.putBoolean(put.getKey(), (Boolean) value);
                else if (value instanceof Integer) editor.putInt(put.getKey(), (Integer) value);
                else if (value instanceof Long) editor.putLong(put.getKey(), (Long) value);
                else editor.putString(put.getKey(), value.toString());
                // The expected image applies the same type conversions, so it can equal the image
                // read back after the commit.
                image.put(put.getKey(), value instanceof Boolean || value instanceof Integer
                    || value instanceof Long ? value : value.toString());
            }
            editor.putLong(KEY_SERIAL, serial + 1);
            image.put(KEY_SERIAL, serial + 1);
            // commit() writes synchronously and reports success; false becomes an IOException
            // without reading back.
            if (!editor.commit()) throw new IOException("Host assignment journal commit was not acknowledged");
            // readOriginal takes the same class lock, which this thread already holds.
            RawRecord fresh = readOriginal();
            // The read-back must equal before-image plus these changes exactly; any other
            // difference, such as another writer's key, throws.
            if (!fresh.image.equals(image)) throw held("journal image changed unexpectedly");
            return fresh;
        }
    }

    // ----- encryption -----

    private static String[] encrypt(String alias, String token) throws Exception {
        // Creates the Keystore key on first use; later calls reuse it.
        SecretKey key = wrappingKey(alias, true);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key requires randomized encryption: the Keystore picks the IV, stored beside the
        // ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Credentials are base64url text, so US-ASCII encodes them byte for byte.
        byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.US_ASCII));
        // Returns the IV first and the ciphertext second, both as unwrapped base64, the order
        // decrypt and the stored key pairs expect.
        return new String[] {Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP),
            Base64.encodeToString(encrypted, Base64.NO_WRAP)};
    }

    private static String decrypt(String alias, String[] stored) throws Exception {
        // A record or entry without stored ciphertext is refused before the Keystore is touched.
        if (stored == null) throw held("no stored credential");
        // Decryption never creates a key, so a missing key fails rather than producing one that
        // cannot open the stored value.
        SecretKey key = wrappingKey(alias, false);
        if (key == null) throw new IOException("Host assignment credential key is unavailable");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit GCM tag makes doFinal throw when the IV, ciphertext or key does not match.
        cipher.init(Cipher.DECRYPT_MODE, key,
            new GCMParameterSpec(128, Base64.decode(stored[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(stored[1], Base64.NO_WRAP)),
            StandardCharsets.UTF_8);
    }

    private static SecretKey wrappingKey(String alias, boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // The Android Keystore is loaded with null, since it needs no stream or password.
        keyStore.load(null);
        SecretKey existing = (SecretKey) keyStore.getKey(alias, null);
        // Returns null when the key is missing and create is false, which decrypt turns into an
        // IOException.
        if (existing != null || !create) return existing;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        // A GCM key without padding that requires randomized encryption, usable for both encrypt
        // and decrypt.
        generator.init(new KeyGenParameterSpec.Builder(alias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    /** A device bearer credential: 43 base64url characters that decode to exactly 32 bytes. */
    private static String token(String value) throws IOException {
        return HostRegisteredAgentProtocol61.canonicalBytes(value, 32);
    }

    private static String bearerHash(String token) throws Exception {
        // Hashes the UTF-8 bytes of the credential with SHA-256 and encodes the digest as
        // base64url, the form compared with scope and journal hashes.
        return Base64Url.encode(MessageDigest.getInstance("SHA-256")
            .digest(token.getBytes(StandardCharsets.UTF_8)));
    }

    // ----- metadata values -----

    private static Map<String, Object> metadata(String revision, String sequence, long version,
            String owner, String company, String intent, String keyHash, String credentialHash) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("revision", revision);
        values.put("sequence", sequence);
        // Stored as a JSON number and read back as a Long, which number() expects.
        values.put("version", version);
        values.put("owner", owner);
        values.put("company", company);
        // Intent and credentialHash are left out when null, while the other five keys are always
        // written, as JSON null if absent.
        if (intent != null) values.put("intent", intent);
        values.put("keyHash", keyHash);
        if (credentialHash != null) values.put("credentialHash", credentialHash);
        return values;
    }

    private static String json(Map<String, Object> values) {
        return toJson(values).toString();
    }

    private static Object toJson(Object value) {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                } catch (org.json.JSONException impossible) {
                    // Wrapped unchecked because the keys are Strings and the values come from
                    // toJson, so JSONObject.put is not expected to reject them.
                    throw new IllegalArgumentException(impossible);
                }
            }
            return object;
        }
        if (value instanceof java.util.Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (java.util.Collection<?>) value) array.put(toJson(item));
            return array;
        }
        // A null becomes JSONObject.NULL, so the key stays in the JSON, but fromJson later drops
        // it from the map.
        return value == null ? JSONObject.NULL : value;
    }

    /** Parses stored JSON back into immutable maps; integral numbers come back as Long. */
    private static Object fromJson(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object item = fromJson(((JSONObject) value).opt(key));
                // Null values, JSONObject.NULL included, are dropped from maps, so an absent
                // optional field and a null one read alike.
                if (item != null) map.put(key, item);
            }
            // Maps are returned unmodifiable, so snapshot metadata and entry fields cannot be
            // changed through a RawRecord.
            return java.util.Collections.unmodifiableMap(map);
        }
        if (value instanceof JSONArray) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            for (int index = 0; index < ((JSONArray) value).length(); index++) {
                list.add(fromJson(((JSONArray) value).opt(index)));
            }
            return java.util.Collections.unmodifiableList(list);
        }
        // Integral JSON numbers become Long whether org.json parsed them as Integer or Long; other
        // numbers keep their type.
        if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
        return value == JSONObject.NULL ? null : value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseMap(Object stored) {
        // A missing or non-string value reads as an empty map, which is how a record with no head
        // or no entry parses.
        if (!(stored instanceof String)) return Map.of();
        try {
            return (Map<String, Object>) fromJson(new JSONObject((String) stored));
        } catch (org.json.JSONException | ClassCastException unreadable) {
            // Only a present but unreadable value yields null; RawRecord quarantines a record with
            // such metadata or entry.
            return null;
        }
    }

    private static long number(Object value) {
        // -1 marks a missing or non-numeric version.
        return value instanceof Number ? ((Number) value).longValue() : -1L;
    }

    /** Orders decimal sequences numerically; anything else only by equality. */
    private static int compareSequence(String left, String right) {
        // Example: "9" against "10" gives -1 numerically, where a string comparison would give a
        // positive result.
        if (left.equals(right)) return 0;
        try {
            return new java.math.BigInteger(left).compareTo(new java.math.BigInteger(right));
        } catch (NumberFormatException notDecimal) {
            // Unequal non-decimal sequences count as later, so requireColdHeadNotSuccessor refuses
            // them at equal versions.
            return 1;
        }
    }

    private static IOException held(String why) {
        // Every refusal is an IOException with this prefix, so callers can treat any failed
        // precondition alike.
        return new IOException("Original Host assignment journal held: " + why);
    }

    /**
     * Redacted so that logging a journal does not print any stored values.
     */
    @Override public String toString() { return "HostAssignmentJournal59[redacted]"; }

    // ----- the record -----

    /** An immutable snapshot of both stored images; identity matters, so never interned. */
    static final class RawRecord {
        /**
         * Identity of the reading journal, checked by requireCurrent.
         */
        private final HostAssignmentJournal59 store;
        private final Map<String, Object> image;
        private final Map<String, Object> legacyImage;
        private final Classification classification;
        /**
         * True only for the journal's own record format; decides whether fields come from the
         * journal file or the legacy one.
         */
        private final boolean format;
        private final String revision;
        private final String email;
        private final String alias;
        private final String deviceId;
        private final boolean locallyAssigned;
        /**
         * IV and ciphertext as a pair, or null when either half is missing.
         */
        private final String[] token;
        /** The credential is the old format's, under its key. */
        private final boolean legacyBase;
        private final Map<String, Object> metadata;
        private final Entry.Image pending;

        private RawRecord(HostAssignmentJournal59 store, Map<String, Object> image,
                Map<String, Object> legacyImage) {
            this.store = store;
            this.image = java.util.Collections.unmodifiableMap(image);
            this.legacyImage = java.util.Collections.unmodifiableMap(legacyImage);
            // Only an Integer equal to FORMAT counts; a Long or String 59 does not.
            format = Integer.valueOf(FORMAT).equals(image.get(KEY_FORMAT));
            Map<String, Object> storedMetadata = parseMap(image.get(KEY_METADATA));
            pending = Entry.Image.parse(image);
            // Distinguishes an absent entry from a present one that Entry.Image.parse could not
            // read.
            boolean pendingPresent = image.containsKey(KEY_PENDING);
            String iv = (String) text(image, KEY_TOKEN_IV);
            String cipher = (String) text(image, KEY_TOKEN_CIPHER);
            Classification kind;
            // All three of email, IV and ciphertext must be non-empty strings for the old format
            // to count as assigned.
            boolean legacyAssigned = text(legacyImage, LEGACY_EMAIL) != null
                && text(legacyImage, LEGACY_TOKEN_IV) != null
                && text(legacyImage, LEGACY_TOKEN_CIPHER) != null;
            // An unreadable head or an unreadable entry quarantines the whole record, whatever
            // else it holds.
            if (storedMetadata == null || (pendingPresent && pending == null)) {
                kind = Classification.QUARANTINED;
            } else if (pending != null) {
                kind = Classification.PENDING_LOCAL;
            } else if (format) {
                boolean assigned = Boolean.TRUE.equals(image.get(KEY_ASSIGNED));
                // Assigned needs IV, ciphertext, device and email; unassigned must have neither IV
                // nor ciphertext; anything between is quarantined.
                boolean complete = assigned
                    ? iv != null && cipher != null && text(image, KEY_DEVICE) != null
                        && text(image, KEY_EMAIL) != null
                    : iv == null && cipher == null;
                kind = complete ? Classification.READY_LOCAL : Classification.QUARANTINED;
            } else {
                // Without FORMAT the journal may hold only the serial and the head, which is
                // exactly what a cold commit over a legacy record writes.
                boolean journalEmpty = image.isEmpty() || (image.keySet().stream().allMatch(
                    key -> key.equals(KEY_SERIAL) || key.equals(KEY_METADATA)));
                // Example: a legacy file with an email but no ciphertext is neither assigned nor
                // empty, so the record is QUARANTINED.
                kind = !journalEmpty ? Classification.QUARANTINED
                    : legacyAssigned ? Classification.ASSIGNED_LEGACY
                    : legacyImage.isEmpty() ? Classification.EMPTY_LEGACY : Classification.QUARANTINED;
            }
            classification = kind;
            // Falls back to an empty map only when the record is quarantined for unreadable
            // metadata.
            metadata = storedMetadata == null ? Map.of() : storedMetadata;
            // An entry begun over the old format's record reads that record's fields.
            legacyBase = kind == Classification.ASSIGNED_LEGACY
                || (kind == Classification.PENDING_LOCAL && !format && legacyAssigned);
            if (legacyBase) {
                email = (String) text(legacyImage, LEGACY_EMAIL);
                alias = text(legacyImage, LEGACY_ALIAS) == null ? "" : (String) text(legacyImage, LEGACY_ALIAS);
                // The old format kept no device ID, so callers compare device through SessionStore
                // instead.
                deviceId = "";
                // Legacy snapshots report false, so the checks that need locallyAssigned go
                // through the ASSIGNED_LEGACY branch instead.
                locallyAssigned = false;
                token = new String[] {(String) text(legacyImage, LEGACY_TOKEN_IV),
                    (String) text(legacyImage, LEGACY_TOKEN_CIPHER)};
                // A legacy record's revision can only come from a head a cold commit stored;
                // otherwise it is "".
                revision = metadata.get("revision") instanceof String ? (String) metadata.get("revision") : "";
            } else {
                email = text(image, KEY_EMAIL) == null ? "" : (String) text(image, KEY_EMAIL);
                alias = text(image, KEY_ALIAS) == null ? "" : (String) text(image, KEY_ALIAS);
                deviceId = text(image, KEY_DEVICE) == null ? "" : (String) text(image, KEY_DEVICE);
                locallyAssigned = Boolean.TRUE.equals(image.get(KEY_ASSIGNED));
                // Both halves are required; a lone IV or ciphertext yields no token.
                token = iv != null && cipher != null ? new String[] {iv, cipher} : null;
                revision = text(image, KEY_REVISION) == null ? "" : (String) text(image, KEY_REVISION);
            }
        }

        private static Object text(Map<String, Object> image, String key) {
            Object value = image.get(key);
            // Empty strings count as absent, the same as missing keys or non-string values.
            return value instanceof String && !((String) value).isEmpty() ? value : null;
        }

        Classification classification() { return classification; }
        String revision() { return revision; }
        String email() { return email; }
        String alias() { return alias; }
        /** Empty for the old format, which kept no device ID. */
        String deviceId() { return deviceId; }
        boolean locallyAssigned() { return locallyAssigned; }

        @Override public String toString() { return "OriginalHostRecord[" + classification + ",redacted]"; }
    }

    /**
     * One open journal entry: its kind, id, stage and fields, mirrored in memory and written to
     * the "pending" key on every step, with the candidate credential beside it.
     */
    private static final class Entry {
        private final HostAssignmentJournal59 store;
        private final String kind;
        private final String id;
        private final Map<String, Object> fields;
        /**
         * Every entry starts at BEGUN, which the fail paths treat as too early to keep a held
         * entry.
         */
        private String stage = BEGUN;
        /**
         * The snapshot of this entry's latest write; each journal step replaces it, and callers
         * must pass this one on.
         */
        private RawRecord raw;
        /**
         * Set once by fail(); afterwards requireOriginal refuses every step.
         */
        private Throwable failure;
        /**
         * Set by commits that remove the entry; a closed entry can no longer be journaled or
         * failed.
         */
        private boolean closed;

        private Entry(HostAssignmentJournal59 store, String kind, String id, Map<String, Object> fields) {
            this.store = store;
            this.kind = kind;
            this.id = Objects.requireNonNull(id);
            // A mutable copy, since later steps add fields and write the whole map again.
            this.fields = new LinkedHashMap<>(fields);
        }

        RawRecord raw() { return raw; }

        /** The stored entry must be this one, open and unfailed, at the record last written. */
        void requireOriginal() throws IOException {
            // A failed or closed entry is refused before the stored record is checked.
            if (failure != null || closed) throw held("journal entry failed or closed");
            store.requireCurrent(raw);
            // The stored entry must carry this id and kind and must not be marked failed, so a
            // held entry cannot be advanced through the object that failed it.
            if (raw.pending == null || !raw.pending.id.equals(id) || !raw.pending.kind.equals(kind)
                || raw.pending.failed) {
                throw held("journal entry is not current");
            }
        }

        void journal(String next, Map<String, Object> values, String[] cipher) throws IOException {
            requireOriginal();
            // New values overwrite earlier ones of the same name, as when retainKey59 adds keyHash
            // at the same stage.
            fields.putAll(values);
            // Stage and fields change in memory before the write, and the whole entry is written
            // each time.
            stage = next;
            write(cipher);
        }

        private void write(String[] cipher) throws IOException {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("kind", kind);
            entry.put("id", id);
            entry.put("stage", stage);
            // Stored so a held entry reads back as failed after a restart.
            entry.put("failed", failure != null);
            entry.put("fields", fields);
            Map<String, Object> puts = new LinkedHashMap<>();
            puts.put(KEY_PENDING, json(entry));
            // A null cipher leaves any stored candidate keys as they are, so later steps keep the
            // candidate begin wrote.
            if (cipher != null) {
                puts.put(KEY_PENDING_IV, cipher[0]);
                puts.put(KEY_PENDING_CIPHER, cipher[1]);
            }
            raw = store.write(raw, puts);
        }

        /** Marks the entry failed; a held entry stays stored, any other is removed. */
        void fail(Throwable first, boolean hold) {
            // Only the first failure counts; later calls, or calls after a commit, change nothing.
            if (failure != null || closed) return;
            // A null cause still marks the entry failed.
            failure = first == null ? new IOException("failed") : first;
            try {
                // Holding rewrites the entry with failed=true; otherwise the entry and its
                // candidate keys are removed.
                if (hold) write(null);
                else raw = store.write(raw, Map.of(), java.util.Set.of(KEY_PENDING, KEY_PENDING_IV,
                    KEY_PENDING_CIPHER));
            } catch (IOException stale) {
                // The stored record moved on; what is stored stays as it is.
            }
        }

        /** The parsed "pending" key of an image. */
        static final class Image {
            final String kind;
            final String id;
            final String stage;
            final boolean failed;
            final Map<String, Object> fields;
            final String[] cipher;

            private Image(String kind, String id, String stage, boolean failed,
                    Map<String, Object> fields, String[] cipher) {
                this.kind = kind;
                this.id = id;
                this.stage = stage;
                this.failed = failed;
                this.fields = fields;
                this.cipher = cipher;
            }

            @SuppressWarnings("unchecked")
            static Image parse(Map<String, Object> image) {
                // A missing key and an unreadable value both give null here; RawRecord tells them
                // apart by whether the key exists.
                Map<String, Object> entry = parseMap(image.get(KEY_PENDING));
                // Kind, id, stage and fields must all be present with the right types, or the
                // entry counts as unreadable.
                if (entry == null || entry.isEmpty() || !(entry.get("kind") instanceof String)
                    || !(entry.get("id") instanceof String) || !(entry.get("stage") instanceof String)
                    || !(entry.get("fields") instanceof Map)) {
                    return null;
                }
                Object iv = image.get(KEY_PENDING_IV);
                Object cipher = image.get(KEY_PENDING_CIPHER);
                // failed is true only for a stored boolean true, and the cipher pair is kept only
                // when both halves are strings.
                return new Image((String) entry.get("kind"), (String) entry.get("id"),
                    (String) entry.get("stage"), Boolean.TRUE.equals(entry.get("failed")),
                    (Map<String, Object>) entry.get("fields"),
                    iv instanceof String && cipher instanceof String
                        ? new String[] {(String) iv, (String) cipher} : null);
            }
        }
    }

    // ----- holders of the generic mutation -----

    /** An encrypted prospective credential, with the metadata it will be stored under. */
    static final class Credential {
        private final HostAssignmentJournal59 store;
        private final String email;
        private final String alias;
        private final String device;
        private final String[] cipher;
        private final String hash;

        private Credential(HostAssignmentJournal59 store, String email, String alias, String device,
                String[] cipher, String hash) {
            this.store = store;
            // Email and alias must be non-null, since finalizeOriginal writes them into the
            // record.
            this.email = Objects.requireNonNull(email);
            this.alias = Objects.requireNonNull(alias);
            this.device = device;
            this.cipher = cipher;
            // SHA-256 hash of the plaintext candidate, compared with the journaled credentialHash.
            this.hash = hash;
        }

        @Override public String toString() { return "OriginalCandidateCredential[redacted]"; }
    }

    static final class Pending {
        private final Entry entry;
        private final String operation;
        private final Credential credential;
        /**
         * Null until stageOriginal supplies the revision that finalizeOriginal writes.
         */
        private final String revision;

        private Pending(Entry entry, String operation, Credential credential, String revision) {
            this.entry = entry;
            this.operation = operation;
            this.credential = credential;
            this.revision = revision;
        }

        @Override public String toString() { return "OriginalPendingMutation[" + entry.stage + ",redacted]"; }
    }

    static final class Finalized {
        private final HostAssignmentJournal59 store;
        private final Pending pending;
        private final RawRecord fresh;

        private Finalized(HostAssignmentJournal59 store, Pending pending, RawRecord fresh) {
            this.store = store;
            this.pending = pending;
            this.fresh = fresh;
        }

        boolean belongsTo(HostAssignmentJournal59 expectedStore, Pending expectedPending) {
            // Matched by identity, so only the Pending that was finalized is accepted.
            return store == expectedStore && pending == expectedPending;
        }

        RawRecord fresh() { return fresh; }
    }

    // ----- NEW enrollment and upgrade holders -----

    /** What a NEW enrollment and an explicit upgrade share: their entry and its INITIALIZE. */
    abstract static class OwnedPending59 {
        final Entry entry;
        private final String kind;
        /**
         * Set by journalInitialize; the commit passes it to commitInitialized as the preparation
         * the receipt must answer.
         */
        HostAssignmentOriginalHttp59.Preparation initialize;
        /** The licence receipt written for this entry. */
        Object policy;

        private OwnedPending59(Entry entry, String kind) {
            this.entry = entry;
            this.kind = kind;
        }

        void requireOriginal59() throws IOException {
            // A holder of one kind refuses an entry of another, even if it is current.
            if (!kind.equals(entry.kind)) throw held(kind + " entry");
            entry.requireOriginal();
        }

        void requireInitializeExecute59(HostAssignmentOriginalHttp59.Preparation value)
                throws IOException {
            requireOriginal59();
            // The execution must use the very preparation that was journaled, and the entry must
            // be at INITIALIZING.
            if (value == null || initialize != value || !INITIALIZING.equals(entry.stage)) {
                throw held("initialize is not journaled");
            }
        }

        Context application59() { return entry.store.application; }
        String device59() { return (String) entry.fields.get("device"); }
        String email59() { return (String) entry.fields.get("email"); }
        String alias59() { return (String) entry.fields.get("alias"); }
        String credentialHash59() { return (String) entry.fields.get("credentialHash"); }

        /** The candidate credential the INITIALIZE will store. */
        String token59() throws Exception {
            requireOriginal59();
            // Decrypts the candidate from the pending keys of the entry's latest snapshot under
            // this format's key.
            return token(decrypt(WRAPPING_ALIAS, entry.raw.pending.cipher));
        }

        @Override public String toString() { return "Original" + kind + "Pending[" + entry.stage + ",redacted]"; }
    }

    static final class FreshPending59 extends OwnedPending59 {
        private GuestHostCredentialStore.OriginalSigningIdentity59 key;
        private GuestHostCredentialStore.FreshKeyAttempt59 attempt;
        private HostOwnedFreshHttp59.Preparation preparation;
        private HostOwnedFreshHttp59.NoHeadReceipt enrollmentReceipt;

        private FreshPending59(Entry entry) { super(entry, "FRESH"); }

        /** Written before any Keystore work: from here on a failure leaves the entry held. */
        void beginKeyAttempt59() throws IOException {
            // Written before any Keystore work, so a crash during key creation leaves a
            // KEY_ATTEMPT entry that the fail path holds.
            requireOriginal59();
            requireStage(entry, BEGUN);
            entry.journal(KEY_ATTEMPT, Map.of(), null);
        }

        void retainKeyAttempt59(GuestHostCredentialStore.FreshKeyAttempt59 value) throws IOException {
            requireOriginal59();
            // One attempt per holder, and only while the entry is at KEY_ATTEMPT.
            if (value == null || attempt != null || !KEY_ATTEMPT.equals(entry.stage)) throw held("key attempt");
            attempt = value;
        }

        void retainKey59(GuestHostCredentialStore.OriginalSigningIdentity59 value) throws IOException {
            requireOriginal59();
            // The key can be set once and only after an attempt was retained.
            if (value == null || key != null || attempt == null) throw held("fresh key");
            // Rewrites the entry at the same stage with the key's hash, which same-candidate
            // recovery later compares.
            entry.journal(KEY_ATTEMPT, Map.of("keyHash", value.publicKeyHash59()), null);
            key = value;
        }

        boolean exactKey59(GuestHostCredentialStore.OriginalSigningIdentity59 value) {
            // Identity, not equality, so only the key object retained here matches.
            return key != null && key == value;
        }

        void requireExecute59(HostOwnedFreshHttp59.Preparation value) throws IOException {
            requireOriginal59();
            // The execution must use the very preparation journaled, with the entry still at
            // PREPARED.
            if (value == null || preparation != value || !PREPARED.equals(entry.stage)) {
                throw held("fresh preparation is not journaled");
            }
        }

        String enrollment59() { return (String) entry.fields.get("enrollment"); }
    }

    static final class UpgradePending59 extends OwnedPending59 {
        private final GuestHostCredentialStore.OriginalSigningIdentity59 key;
        private HostOwnedUpgradeHttp59.Preparation preparation;
        private HostOwnedUpgradeHttp59.NoHeadReceipt binding;

        private UpgradePending59(Entry entry, GuestHostCredentialStore.OriginalSigningIdentity59 key) {
            super(entry, "UPGRADE");
            this.key = key;
        }

        boolean exactKey59(GuestHostCredentialStore.OriginalSigningIdentity59 value) {
            // Identity comparison against the key given at begin.
            return key == value;
        }

        void requireExecute59(HostOwnedUpgradeHttp59.Preparation value) throws IOException {
            requireOriginal59();
            // Like the fresh path, the upgrade executes only the preparation journaled at
            // PREPARED.
            if (value == null || preparation != value || !PREPARED.equals(entry.stage)) {
                throw held("upgrade preparation is not journaled");
            }
        }

        String upgrade59() { return (String) entry.fields.get("upgrade"); }
    }

    // ----- same-candidate recovery holders -----

    static final class SameCandidateObservation63 {
        private final HostAssignmentJournal59 store;
        private final RawRecord raw;
        private final GuestHostCredentialStore.OriginalSigningIdentity59 key;
        private final BooleanSupplier current;

        private SameCandidateObservation63(HostAssignmentJournal59 store, RawRecord raw,
                GuestHostCredentialStore.OriginalSigningIdentity59 key, BooleanSupplier current) {
            this.store = store;
            this.raw = raw;
            this.key = key;
            this.current = current;
        }

        boolean belongsTo63(HostAssignmentJournal59 expectedStore, RawRecord expectedRaw,
                GuestHostCredentialStore.OriginalSigningIdentity59 expectedKey) {
            // All three must be the same objects this observation was built with.
            return store == expectedStore && raw == expectedRaw && key == expectedKey;
        }

        void requireOriginal63() throws IOException {
            // The observation works on a failed, held entry, so it checks only that the sign-in is
            // current and the snapshot is still stored, not Entry state.
            if (!current.getAsBoolean()) throw held("same-candidate sign-in is not current");
            store.requireCurrent(raw);
        }

        /** The backend's record of the held enrollment must be the one journaled here. */
        void requireOriginalPreparedFields63(String challenge, String digest, String actor,
                String company, String intent) throws IOException {
            requireOriginal63();
            Map<String, Object> held = raw.pending.fields;
            // Every prepared field journaled for the held enrollment must equal what the backend
            // now reports.
            if (!Objects.equals(held.get("challenge"), challenge)
                || !Objects.equals(held.get("digest"), digest)
                || !Objects.equals(held.get("actor"), actor)
                || !Objects.equals(held.get("company"), company)
                || !Objects.equals(held.get("intent"), intent)) {
                throw held("held enrollment differs");
            }
        }

        String enrollment63() { return (String) raw.pending.fields.get("enrollment"); }
        String device63() { return (String) raw.pending.fields.get("device"); }
        String email63() { return (String) raw.pending.fields.get("email"); }
        String alias63() { return (String) raw.pending.fields.get("alias"); }
        String hash63() { return (String) raw.pending.fields.get("credentialHash"); }
        String keyHash63() { return (String) raw.pending.fields.get("keyHash"); }

        @Override public String toString() { return "OriginalSameCandidateObservation[redacted]"; }
    }

    static final class SameCandidateRequest63 {
        private final SameCandidateObservation63 observation;
        private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final String company;
        private final HostOwnedSameCandidateRecoveryHttp63.Support63 support;
        private final String sessionHash;
        /**
         * A new random id per request becomes the id of the continuation entry.
         */
        private final String requestId = UUID.randomUUID().toString();
        private boolean producerClaimed;

        private SameCandidateRequest63(SameCandidateObservation63 observation, PortalClient portal,
                PortalClient.AccountSession session, String company,
                HostOwnedSameCandidateRecoveryHttp63.Support63 support, String sessionHash) {
            this.observation = observation;
            this.portal = portal;
            this.session = session;
            this.company = company;
            this.support = support;
            this.sessionHash = sessionHash;
        }

        boolean matches63(PortalClient expectedPortal, PortalClient.AccountSession expectedSession,
                GuestHostCredentialStore.OriginalSigningIdentity59 expectedKey) {
            // Identity comparison of portal, session and the observed key.
            return portal == expectedPortal && session == expectedSession
                && observation.key == expectedKey;
        }

        /** One HTTP producer per reservation. */
        synchronized void claimHttpProducer63() throws IOException {
            requireOriginal63();
            // Only the first caller may produce the HTTP request for this reservation.
            if (producerClaimed) throw held("same-candidate producer already claimed");
            producerClaimed = true;
        }

        void requireOriginal63() throws IOException { observation.requireOriginal63(); }

        void requireSameSupportAccount63(String actor, long factor, String hash) throws Exception {
            support.requireSameAccountMetadata63(actor, factor, hash);
        }

        SameCandidateObservation63 observation63() { return observation; }
        String requestId63() { return requestId; }
        String company63() { return company; }
        String sessionHash63() { return sessionHash; }

        @Override public String toString() { return "OriginalSameCandidateRequest[redacted]"; }
    }

    static final class SameCandidateContinuation63 {
        private final Entry entry;
        private final SameCandidateRequest63 request;
        /**
         * The plaintext candidate, decrypted once when the continuation began.
         */
        private final String token;
        private final BooleanSupplier current;
        private HostAssignmentOriginalHttp59.Preparation initialize;
        private AndroidHostLicensePolicy.SameCandidateRequired63 policy;

        private SameCandidateContinuation63(Entry entry, SameCandidateRequest63 request, String token,
                BooleanSupplier current) {
            this.entry = entry;
            this.request = request;
            this.token = token;
            this.current = current;
        }

        void requireOriginal63() throws IOException {
            // The continuation requires a current sign-in and a current, unfailed entry of its
            // own.
            if (!current.getAsBoolean()) throw held("same-candidate continuation is not current");
            entry.requireOriginal();
        }

        void requireInitialize63(HostAssignmentOriginalHttp59.Preparation value) throws IOException {
            requireOriginal63();
            // The execution must use the preparation journaled at INITIALIZING.
            if (value == null || initialize != value || !INITIALIZING.equals(entry.stage)) {
                throw held("initialize is not journaled");
            }
        }

        Context application63() { return entry.store.application; }
        String device63() { return (String) entry.fields.get("device"); }
        String token63() { return token; }

        @Override public String toString() { return "OriginalSameCandidateContinuation[redacted]"; }
    }

    // ----- cold and registered commits -----

    /** A commit over one record, bound to the exact record and proof it was made on. */
    abstract static class Commit {
        private final HostAssignmentJournal59 store;
        private final RawRecord original;
        private final Object proof;
        private final RawRecord fresh;

        private Commit(HostAssignmentJournal59 store, RawRecord original, Object proof, RawRecord fresh) {
            this.store = store;
            this.original = original;
            this.proof = proof;
            this.fresh = fresh;
        }

        final boolean matches(HostAssignmentJournal59 expectedStore, RawRecord expectedRaw,
                Object expectedProof) {
            // All three are compared by identity, so a commit answers only for the exact journal,
            // snapshot and proof it was made from.
            return store == expectedStore && original == expectedRaw && proof == expectedProof;
        }

        /** The record as the commit left it. */
        RawRecord fresh() { return fresh; }
    }

    static final class ColdCommitted59 extends Commit {
        private ColdCommitted59(HostAssignmentJournal59 store, RawRecord original,
                HostAssignedColdHttp59.ColdReceipt receipt, RawRecord fresh) {
            super(store, original, receipt, fresh);
        }

        boolean belongsToOriginal59(HostAssignmentJournal59 expectedStore, RawRecord expectedRaw,
                HostAssignedColdHttp59.ColdReceipt expectedReceipt) {
            // Same identity match, typed to cold receipts.
            return matches(expectedStore, expectedRaw, expectedReceipt);
        }
    }

    static final class RegisteredCommitted61 extends Commit {
        private RegisteredCommitted61(HostAssignmentJournal59 store, RawRecord original,
                HostRegisteredAgentHttp61.Result proof, RawRecord fresh) {
            super(store, original, proof, fresh);
        }

        boolean belongsTo(HostAssignmentJournal59 expectedStore, RawRecord expectedRaw,
                HostRegisteredAgentHttp61.Result expectedProof) {
            // Same identity match, typed to registered proofs.
            return matches(expectedStore, expectedRaw, expectedProof);
        }
    }

    // ----- company binding holder -----

    static final class FirstBindPending61 {
        private final Entry entry;
        /**
         * The snapshot the binding began from, before its own journal writes.
         */
        private final RawRecord original;
        private final GuestHostCredentialStore.OriginalSigningIdentity59 key;
        private final GuestHostCredentialStore.ClaimedGuestCustody61 claimed;
        private final BooleanSupplier current;
        private final HostFirstCompanyBindingHttp61.Preview preview;
        private final HostCompanyMoveApprovalHttp61.Preview movePreview;
        private HostFirstCompanyBindingHttp61.Receipt receipt;
        private HostCompanyMoveApprovalHttp61.Receipt moveReceipt;

        private FirstBindPending61(Entry entry, RawRecord original,
                GuestHostCredentialStore.OriginalSigningIdentity59 key,
                GuestHostCredentialStore.ClaimedGuestCustody61 claimed, BooleanSupplier current,
                HostFirstCompanyBindingHttp61.Preview preview,
                HostCompanyMoveApprovalHttp61.Preview movePreview) {
            this.entry = entry;
            this.original = original;
            this.key = key;
            this.claimed = claimed;
            this.current = current;
            this.preview = preview;
            this.movePreview = movePreview;
        }

        boolean belongsTo(HostFirstCompanyBindingHttp61.Preview expected) {
            // Only non-null previews match, so a company-move binding never matches a
            // first-binding preview.
            return preview != null && preview == expected;
        }

        boolean belongsToMove(HostCompanyMoveApprovalHttp61.Preview expected) {
            return movePreview != null && movePreview == expected;
        }

        boolean belongsToCapture(HostAssignmentJournal59 store, RawRecord raw,
                GuestHostCredentialStore.OriginalSigningIdentity59 expectedKey) {
            // Ties the capture to the journal, starting snapshot and key of this binding.
            return entry.store == store && original == raw && key == expectedKey;
        }

        void requireOriginal() throws IOException {
            if (!current.getAsBoolean()) throw held("binding is not current");
            entry.requireOriginal();
        }

        /** Nothing but this entry's own journal writes has touched the record since it began. */
        void requireImageOnly() throws IOException {
            requireOriginal();
            // The journal writes change the image but must leave the legacy file and the token
            // pair as they were at begin; arrays are wrapped in Lists to compare by value.
            if (!entry.raw.legacyImage.equals(original.legacyImage)
                || !Objects.equals(entry.raw.token == null ? null : java.util.List.of(entry.raw.token),
                    original.token == null ? null : java.util.List.of(original.token))) {
                throw held("record changed under the binding");
            }
        }

        String binding() { return entry.id; }
        RawRecord pendingRaw() { return entry.raw; }

        String token() throws Exception {
            requireImageOnly();
            // Decrypts from the starting snapshot, under whichever key wrote that credential.
            return recordToken(original);
        }

        void journalPreparation(HostFirstCompanyBindingHttp61.Preparation value) throws IOException {
            requireOriginal();
            if (value == null || !value.belongsTo(this)) throw held("foreign binding preparation");
            // Records the challenge and digest at PREPARED; no stage is required beforehand here.
            entry.journal(PREPARED, Map.of("challenge", value.challenge(), "digest", value.digest()), null);
        }

        void journalReceipt(HostFirstCompanyBindingHttp61.Receipt value) throws Exception {
            requireOriginal();
            // A receipt is accepted only after the preparation was journaled.
            if (value == null || !value.belongsTo(this) || !PREPARED.equals(entry.stage)) {
                throw held("foreign binding receipt");
            }
            // The head, version and outcome are journaled, so the registered-scope commit can find
            // the entry at RECEIPT.
            entry.journal(RECEIPT, Map.of("head", value.head(), "version", value.version(),
                "outcome", value.outcome()), null);
            receipt = value;
        }

        void journalMoveRequest(HostCompanyMoveApprovalHttp61.Requested value) throws IOException {
            requireOriginal();
            if (value == null || !value.belongsTo(this)) throw held("foreign binding request");
            // A company move first records the backend's request id at REQUESTED.
            entry.journal(REQUESTED, Map.of("request", value.id()), null);
        }

        void journalMovePreparation(HostCompanyMoveApprovalHttp61.Preparation value) throws IOException {
            requireOriginal();
            // The move preparation must follow the request.
            if (value == null || !value.belongsTo(this) || !REQUESTED.equals(entry.stage)) {
                throw held("foreign binding preparation");
            }
            entry.journal(PREPARED, Map.of("challenge", value.challenge(), "digest", value.digest()), null);
        }

        void journalMoveReceipt(HostCompanyMoveApprovalHttp61.Receipt value) throws Exception {
            requireOriginal();
            if (value == null || !value.belongsTo(this) || !PREPARED.equals(entry.stage)) {
                throw held("foreign binding receipt");
            }
            // As with the first bind, the entry reaches RECEIPT, which commitRegisteredScope61
            // requires.
            entry.journal(RECEIPT, Map.of("head", value.head(), "version", value.version(),
                "outcome", value.outcome()), null);
            moveReceipt = value;
        }

        /** The registered scope after the bind must be the one its receipt names. */
        void requireScope(Map<String, Object> scope) throws Exception {
            requireOriginal();
            // Whichever receipt the binding produced validates the scope; without one the scope
            // cannot be accepted.
            if (receipt != null) receipt.requireScope(scope);
            else if (moveReceipt != null) moveReceipt.requireScope(scope);
            else throw held("binding receipt required");
        }

        void failed(Throwable failure) {
            // Held from PREPARED or REQUESTED on, deleted if it failed at BEGUN.
            entry.fail(failure, !BEGUN.equals(entry.stage));
        }

        @Override public String toString() { return "OriginalBindingPending[" + entry.stage + ",redacted]"; }
    }

    // ----- external move holders -----

    static final class ExternalMovePending62 {
        private final Entry entry;
        private final HostAssignmentProcessOwner.MoveAccount62 account;
        private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final GuestHostCredentialStore.OriginalSigningIdentity59 key;
        private final HostExternalCompanyMoveHttp62.PendingRow row;
        private final HostExternalCompanyMoveHttp62.Source source;
        private final BooleanSupplier current;
        private final RawRecord original;
        private HostExternalCompanyMoveHttp62.Receipt receipt;
        private RawRecord finalImage;

        private ExternalMovePending62(Entry entry, HostAssignmentProcessOwner.MoveAccount62 account,
                PortalClient portal, PortalClient.AccountSession session,
                GuestHostCredentialStore.OriginalSigningIdentity59 key,
                HostExternalCompanyMoveHttp62.PendingRow row, HostExternalCompanyMoveHttp62.Source source,
                BooleanSupplier current) {
            this.entry = entry;
            this.account = account;
            this.portal = portal;
            this.session = session;
            this.key = key;
            this.row = row;
            this.source = source;
            this.current = current;
            // The snapshot the move began from, before any of its own journal writes.
            this.original = entry.raw;
        }

        boolean belongsTo(HostExternalCompanyMoveHttp62.PendingRow expected) {
            return row == expected;
        }

        boolean belongsToAccount62(HostAssignmentProcessOwner.MoveAccount62 expectedAccount,
                PortalClient expectedPortal, PortalClient.AccountSession expectedSession,
                HostAssignmentJournal59 expectedStore,
                GuestHostCredentialStore.OriginalSigningIdentity59 expectedKey) {
            return account == expectedAccount && portal == expectedPortal
                && session == expectedSession && entry.store == expectedStore && key == expectedKey;
        }

        void requireOriginal() throws IOException {
            if (!current.getAsBoolean()) throw held("external move is not current");
            entry.requireOriginal();
        }

        void journalExternalMovePreparation62(HostExternalCompanyMoveHttp62.Preparation value)
                throws IOException {
            requireOriginal();
            // Preparation must follow begin directly.
            if (value == null || !value.belongsTo(this) || !BEGUN.equals(entry.stage)) {
                throw held("foreign move preparation");
            }
            // Only the preparation's negative expectation is journaled, which recovery reads back
            // as "preparation".
            entry.journal(PREPARED, Map.of("preparation", value.negativeExpectation()), null);
        }

        void journalExternalMoveReceipt62(HostExternalCompanyMoveHttp62.Receipt value) throws IOException {
            requireOriginal();
            // The receipt is accepted only after the preparation was journaled.
            if (value == null || !value.belongsTo(this) || !PREPARED.equals(entry.stage)) {
                throw held("foreign move receipt");
            }
            // Journaled as "receipt" so recovery can read it back after a restart.
            entry.journal(RECEIPT, Map.of("receipt", value.negativeExpectation()), null);
            receipt = value;
        }

        String originalCredential62() throws Exception {
            requireOriginal();
            return source.originalCredential62();
        }

        boolean ownsActualSource62(HostRegisteredAgentHttp61.Result result, RawRecord raw) {
            // The result must answer the snapshot the move started from, as judged by the source.
            return original == raw && source.ownsActualRegisteredSource62(result);
        }

        boolean ownsFinalImage62(HostAssignmentJournal59 store, RawRecord raw) {
            // True only for the snapshot commitRegisteredScope61 recorded for this move.
            return entry.store == store && finalImage != null && finalImage == raw;
        }

        RawRecord pendingRaw62() { return entry.raw; }

        void requireDestinationScope62(Map<String, Object> scope) throws Exception {
            // The destination scope is checked against the journaled receipt, so a move without a
            // receipt cannot finish.
            if (receipt == null) throw held("move receipt required");
            receipt.requireDestinationScope62(scope);
        }

        void failed(Throwable failure) {
            // Once the move was prepared at the backend the entry stays for recovery.
            entry.fail(failure, !BEGUN.equals(entry.stage));
        }

        @Override public String toString() { return "OriginalExternalMovePending[" + entry.stage + ",redacted]"; }
    }

    /** A held external move as recovery reads it back from storage. */
    static final class RecoveryImage62 {
        private final HostAssignmentJournal59 store;
        private final HostExternalMoveRecovery62 recovery;
        private final RawRecord raw;

        private RecoveryImage62(HostAssignmentJournal59 store, HostExternalMoveRecovery62 recovery,
                RawRecord raw) {
            this.store = store;
            this.recovery = recovery;
            this.raw = raw;
        }

        /**
         * Only snapshot currency is checked; a held entry is failed, so the Entry checks do not
         * apply.
         */
        void requireOriginal() throws IOException { store.requireCurrent(raw); }

        RawRecord original() { return raw; }
        Map<String, Object> expectation() { return map("expectation"); }
        Map<String, Object> originalSource() { return map("source"); }
        Map<String, Object> originalPreparation() { return map("preparation"); }
        Map<String, Object> originalReceipt() { return map("receipt"); }
        Map<String, Object> recoveryReceipt() { return map("recoveryReceipt"); }

        @SuppressWarnings("unchecked")
        private Map<String, Object> map(String name) {
            Object value = raw.pending.fields.get(name);
            // A field that is missing or not an object reads as null.
            return value instanceof Map ? (Map<String, Object>) value : null;
        }

        @Override public String toString() { return "OriginalExternalRecoveryImage[redacted]"; }
    }

    static final class RecoveryAcknowledged62 {
        private final HostAssignmentJournal59 store;
        private final RecoveryImage62 image;
        private final HostExternalMoveRecovery62.ColdProof cold;
        private final RawRecord fresh;
        /**
         * Created on the first successful call, then reused.
         */
        private RegisteredCommitted61 commit;

        private RecoveryAcknowledged62(HostAssignmentJournal59 store, RecoveryImage62 image,
                HostExternalMoveRecovery62.ColdProof cold, RawRecord fresh) {
            this.store = store;
            this.image = image;
            this.cold = cold;
            this.fresh = fresh;
        }

        boolean belongsTo(HostExternalMoveRecovery62 recovery, HostExternalMoveRecovery62.ColdProof proof) {
            return image.recovery == recovery && cold == proof;
        }

        /** The one registered commit this acknowledgement stands for, bound to its proof. */
        synchronized RegisteredCommitted61 actualRegisteredCommit62(HostExternalMoveRecovery62 recovery,
                HostRegisteredAgentHttp61.Result result) throws IOException {
            // Only the recovery this acknowledgement was made for may ask, with a non-null result.
            if (image.recovery != recovery || result == null) throw held("foreign recovery");
            if (commit == null) commit = new RegisteredCommitted61(store, image.raw, result, fresh);
            // The first result fixes the commit; a later call with another result is refused.
            if (!commit.matches(store, image.raw, result)) throw held("recovery commit belongs to another proof");
            return commit;
        }

        /**
         * Confirms that nothing was written since the acknowledgement's own commit.
         */
        void requireExactAfterAcknowledgement62() throws IOException { store.requireCurrent(fresh); }

        RawRecord fresh() { return fresh; }
    }
}

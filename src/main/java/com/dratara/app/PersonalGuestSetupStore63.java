/*
 * Persists one personal guest setup as a small state machine in a private SharedPreferences file,
 * each state a flat map of String, Integer, Long and Boolean values. readOriginal63 must run
 * first: it loads the file into a Raw63 snapshot and makes it current, and every later change must
 * start from that exact snapshot and the unchanged file, then installs a new snapshot. Pending63
 * walks the phases RESERVED, SIGNING_KEY_GENERATION_ENTERED, WRAPPING_KEY_GENERATION_ENTERED,
 * CANDIDATE_PREPARED, then repeats PROOF_RESERVED and PROOF_INFLIGHT until PROOF_RETURNED_NEGATIVE
 * loops back or COMMITTED leads to COMMITTED_RETURNED. The static MUTEX serialises reads and
 * writes of the file across every instance and the static compatibility check.
 */
package com.dratara.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.dratara.p2p.MiniJson;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps the personal guest setup state as one SharedPreferences image. Every change compares the
 * stored image with the last known one and rewrites the whole image in a single commit; the
 * candidate and each proof attempt are stored AES/GCM encrypted with the device, journal revision,
 * operation (and attempt) as AAD.
 */
final class PersonalGuestSetupStore63 {
  /**
   * One file name used by both the instance methods and the static
   * requireCompatibleConfirmedImage63, so both see the same stored image.
   */
  static final String PREFS = "front_support_personal_guest_setup63";
  /**
   * Static, so one lock covers every store instance in the process and the static check; all
   * getAll comparisons and compare-and-replace writes hold it.
   */
  private static final Object MUTEX = new Object();
  /**
   * Newest CompatibilityRead63 record; older ones stay reachable through each record's previous
   * link, and the head is swapped only under MUTEX.
   */
  private static CompatibilityRead63 compatibilityReads;
  private final HostAssignmentProcessOwner.PersonalGuestSetup63 owner;
  private final Context application;
  /**
   * These lists get one record per read, write or cipher operation of this instance, appended as
   * each one starts.
   */
  private final List<Read63> reads = new ArrayList<>();
  private final List<Write63> writes = new ArrayList<>();
  private final List<Crypto63> cryptos = new ArrayList<>();
  /**
   * Null until readOriginal63 runs; requireCurrent63 throws held() while it is null, so no change
   * is possible before the first read.
   */
  private SharedPreferences preferences;
  /**
   * The only Raw63 accepted as the base of the next change, compared by reference; replaced after
   * each successful commit and by every readOriginal63, which makes any older Raw63 or Pending63
   * stale.
   */
  private Raw63 current;

  /**
   * Only stores the two required arguments; no file access happens until readOriginal63.
   */
  PersonalGuestSetupStore63(HostAssignmentProcessOwner.PersonalGuestSetup63 owner, Context application) {
    this.owner = Objects.requireNonNull(owner);
    this.application = Objects.requireNonNull(application);
  }

  /**
   * Returns normally when no setup is stored, or when the stored setup is COMMITTED_RETURNED for the
   * same device and its confirmed image hash matches the actual confirmed guest image.
   */
  static void requireCompatibleConfirmedImage63(Context application,
      Map<String, Object> actualGuestImage) throws Exception {
    // The record is pushed onto the chain before the file is opened, so a call that fails still
    // leaves a record with its failure.
    CompatibilityRead63 read = new CompatibilityRead63(application, actualGuestImage);
    synchronized (MUTEX) {
      read.previous = compatibilityReads;
      compatibilityReads = read;
    }
    try {
      read.preferences = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      Map<String, Object> image = image63(read.preferences.getAll());
      read.image = image;
      // An empty file means no setup was ever stored, which is accepted without checking the guest
      // image.
      if (image.isEmpty()) {
        read.returned = true;
        return;
      }
      // Every condition must hold: the stored device must equal the guest image's device_id,
      // enrollment_confirmed must be TRUE, and the stored hash must equal the hash of the guest
      // image copied into a TreeMap (keys sorted) before MiniJson.stringify and UTF-8 encoding.
      if (!Integer.valueOf(1).equals(image.get("schema")) ||
          !"COMMITTED_RETURNED".equals(image.get("phase")) ||
          !Boolean.TRUE.equals(image.get("previousSettled")) ||
          !(image.get("deviceId") instanceof String) ||
          !((String) image.get("deviceId")).equals(actualGuestImage.get("device_id")) ||
          !Boolean.TRUE.equals(actualGuestImage.get("enrollment_confirmed")) ||
          !(image.get("guestConfirmedImageHash") instanceof String) ||
          !((String) image.get("guestConfirmedImageHash")).equals(
              AndroidManualPreauthWire63.hash(MiniJson
                  .stringify(new TreeMap<>(actualGuestImage))
                  .getBytes(StandardCharsets.UTF_8)))) {
        throw held();
      }
      read.returned = true;
    } catch (Throwable failure) {
      read.failure = failure;
      throw failure;
    }
  }

  /**
   * The worker check runs before and after the read. Replacing current here invalidates any Raw63
   * or Pending63 handed out earlier, because requireCurrent63 compares by reference.
   */
  Raw63 readOriginal63() throws Exception {
    owner.requireWorker63();
    Read63 read = new Read63();
    reads.add(read);
    read.preferences = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    preferences = read.preferences;
    synchronized (MUTEX) {
      // getAll runs under the shared lock so the snapshot cannot fall between the clear and commit
      // of another instance's write.
      read.image = image63(preferences.getAll());
    }
    owner.requireWorker63();
    read.returned = true;
    current = new Raw63(this, read.image);
    return current;
  }

  /**
   * Starts a setup only when the stored image is empty and deviceId is exactly nine ASCII digits:
   * "123456789" passes, while "12345678" or "12345678a" throw held().
   */
  Pending63 reserveAbsentOriginal63(Raw63 original, String deviceId, String journalRevision,
      String operationId) throws Exception {
    requireCurrent63(original);
    owner.requireOriginalAbsentGuestProvider63();
    if (!original.image.isEmpty() || !deviceId.matches("[0-9]{9}")) throw held();
    // Both ids go through AndroidManualPreauthWire63.uuid before any write, so a throw there
    // leaves the file untouched.
    AndroidManualPreauthWire63.uuid(journalRevision);
    AndroidManualPreauthWire63.uuid(operationId);
    Map<String, Object> image = new LinkedHashMap<>();
    image.put("schema", 1);
    image.put("operationId", operationId);
    image.put("deviceId", deviceId);
    image.put("journalRevision", journalRevision);
    image.put("phase", "RESERVED");
    // Stored as a Long so commit63 uses putLong and later reads return a Long, which
    // beginOriginalProof63 requires; an Integer here would fail that check.
    image.put("attempt", 0L);
    image.put("previousSettled", Boolean.FALSE);
    Raw63 next = commit63(original, image);
    return new Pending63(this, owner, next, deviceId, journalRevision, operationId);
  }

  /**
   * Resumes an existing setup without writing: it requires a settled PROOF_RETURNED_NEGATIVE image
   * with a stored candidate for the expected device and journal revision, and takes the operation
   * id from the stored image rather than from the caller.
   */
  Pending63 retainExistingCandidate63(Raw63 original, String expectedDevice,
      String expectedJournalRevision) throws Exception {
    requireCurrent63(original);
    Map<String, Object> image = original.image;
    if (!Integer.valueOf(1).equals(image.get("schema")) ||
        !expectedDevice.equals(image.get("deviceId")) ||
        !expectedJournalRevision.equals(image.get("journalRevision")) ||
        !(image.get("operationId") instanceof String) ||
        !image.containsKey("candidateCipher") || !image.containsKey("candidateIv") ||
        !"PROOF_RETURNED_NEGATIVE".equals(image.get("phase")) ||
        !Boolean.TRUE.equals(image.get("previousSettled"))) {
      throw held();
    }
    String operation = (String) image.get("operationId");
    AndroidManualPreauthWire63.uuid(operation);
    owner.requirePreviousOriginalAttemptReturned63(original.image);
    return new Pending63(this, owner, original, expectedDevice, expectedJournalRevision, operation);
  }

  private void requireCurrent63(Raw63 original) throws Exception {
    requireCurrent63(original, null, null);
  }

  /**
   * Called either with no writer and no checkpoint, which needs the worker thread, or with both,
   * where the checkpoint vouches for the writer instead. The snapshot must come from this store,
   * be current by reference and equal the file content; Map.equals ignores key order.
   */
  private void requireCurrent63(Raw63 original, Pending63 writer,
      HostAssignmentProcessOwner.PersonalGuestAttemptReturned63 checkpoint) throws Exception {
    requireWriter63(writer, checkpoint);
    if (original == null || original.store != this || current != original ||
        preferences == null) {
      throw held();
    }
    synchronized (MUTEX) {
      if (!original.image.equals(image63(preferences.getAll()))) {
        throw held();
      }
    }
    // The writer and current checks run again after the comparison, so a condition that stopped
    // holding meanwhile still rejects the call.
    requireWriter63(writer, checkpoint);
    if (current != original) throw held();
  }

  private void requireWriter63(Pending63 writer,
      HostAssignmentProcessOwner.PersonalGuestAttemptReturned63 checkpoint) throws Exception {
    // A writer without a checkpoint is rejected, so the checkpoint path cannot be entered
    // half-way.
    if (checkpoint == null) {
      if (writer != null) throw held();
      owner.requireWorker63();
    } else {
      if (writer == null || writer.store != this || writer.owner != owner) throw held();
      checkpoint.requireOriginalCheckpointWriter63(owner, writer);
    }
  }

  private Raw63 commit63(Raw63 original, Map<String, Object> expected) throws Exception {
    return commit63(original, expected, null, null);
  }

  /**
   * Rechecks the base, then under the lock compares the file again, rewrites it, commits
   * synchronously and reads it back; only after the writer check passes again does current
   * advance. On any throw current stays at original, so if the file was already rewritten the next
   * requireCurrent63 throws held().
   */
  private Raw63 commit63(Raw63 original, Map<String, Object> expected, Pending63 writer,
      HostAssignmentProcessOwner.PersonalGuestAttemptReturned63 checkpoint) throws Exception {
    requireCurrent63(original, writer, checkpoint);
    // image63 both copies expected and rejects any value of an unsupported type before the file is
    // touched.
    Map<String, Object> next = image63(expected);
    Write63 write = new Write63(original, next);
    writes.add(write);
    try {
      // Compare, replace and re-read the whole image under the shared lock with a synchronous commit.
      synchronized (MUTEX) {
        if (!original.image.equals(image63(preferences.getAll()))) {
          throw held();
        }
        write.editor = preferences.edit();
        // Clearing first makes the commit a full replacement: a key missing from next is removed,
        // so callers keep older keys such as attempt.1.digest only by copying raw.image into next.
        write.editor.clear();
        for (Map.Entry<String, Object> entry : next.entrySet()) {
          Object value = entry.getValue();
          if (value instanceof String) {
            write.editor.putString(entry.getKey(), (String) value);
          } else if (value instanceof Integer) {
            write.editor.putInt(entry.getKey(), (Integer) value);
          } else if (value instanceof Long) {
            write.editor.putLong(entry.getKey(), (Long) value);
          } else if (value instanceof Boolean) {
            write.editor.putBoolean(entry.getKey(), (Boolean) value);
          } else {
            throw held();
          }
        }
        write.commitEntered = true;
        // commit() writes synchronously and returns false when the write fails, which becomes
        // held().
        if (!write.editor.commit()) throw held();
        write.commitReturned = true;
        write.actual = image63(preferences.getAll());
        // The read-back must equal the intended image exactly, otherwise the write counts as
        // failed.
        if (!next.equals(write.actual)) throw held();
      }
      requireWriter63(writer, checkpoint);
      Raw63 returned = new Raw63(this, next);
      current = returned;
      write.normal = true;
      return returned;
    } catch (Throwable failure) {
      write.failure = failure;
      throw failure;
    }
  }

  /**
   * Accepts only the four types commit63 can write; any other stored value, such as a Float or a
   * string set, makes the whole image unreadable via held(). The result is unmodifiable, so
   * callers copy it into a LinkedHashMap to build the next image.
   */
  private static Map<String, Object> image63(Map<String, ?> raw) throws IOException {
    Map<String, Object> out = new LinkedHashMap<>();
    for (Map.Entry<String, ?> entry : raw.entrySet()) {
      Object value = entry.getValue();
      if (value instanceof String || value instanceof Integer || value instanceof Long ||
          value instanceof Boolean) {
        out.put(entry.getKey(), value);
      } else {
        throw held();
      }
    }
    return Collections.unmodifiableMap(out);
  }

  /**
   * A missing key or a value of any other type throws held() instead of returning null.
   */
  private static String text63(Map<String, Object> image, String key) throws IOException {
    Object value = image.get(key);
    if (!(value instanceof String)) throw held();
    return (String) value;
  }

  /**
   * Every rejected check throws a new IOException with this one message, so the message does not
   * tell which check failed.
   */
  private static IOException held() {
    return new IOException("Original personal Host setup remains held; no reset, new candidate or " +
        "remote permission occurred");
  }

  /**
   * A snapshot token that only the store can create; its identity, not only its content, decides
   * whether it is still current.
   */
  static final class Raw63 {
    private final PersonalGuestSetupStore63 store;
    private final Map<String, Object> image;

    private Raw63(PersonalGuestSetupStore63 store, Map<String, Object> image) {
      this.store = store;
      this.image = image;
    }

    @Override
    public String toString() {
      return "OriginalPersonalGuestSetupImage63[REDACTED_NOT_AUTHORITY]";
    }
  }

  /** Setup in progress for one device, journal revision and operation; advances the stored phase. */
  static final class Pending63 {
    /**
     * device, journalRevision and operation are fixed for the object's life and feed both AAD
     * builders; only raw advances with each commit.
     */
    private final PersonalGuestSetupStore63 store;
    private final HostAssignmentProcessOwner.PersonalGuestSetup63 owner;
    private final String device;
    private final String journalRevision;
    private final String operation;
    private Raw63 raw;

    private Pending63(PersonalGuestSetupStore63 store,
        HostAssignmentProcessOwner.PersonalGuestSetup63 owner, Raw63 raw, String device,
        String journalRevision, String operation) {
      this.store = store;
      this.owner = owner;
      this.raw = raw;
      this.device = device;
      this.journalRevision = journalRevision;
      this.operation = operation;
    }

    /**
     * Besides the current-snapshot check, the pending setup must belong to the same owner as its
     * store.
     */
    void requireOriginal63() throws Exception {
      store.requireCurrent63(raw);
      if (owner != store.owner) throw held();
    }

    void markProviderEntered63(String boundary) throws Exception {
      requireOriginal63();
      // Only two boundaries in a fixed order: RESERVED to SIGNING_KEY_GENERATION_ENTERED, then to
      // WRAPPING_KEY_GENERATION_ENTERED. Asking for WRAPPING_KEY_GENERATION_ENTERED while RESERVED
      // throws held(), as does repeating a boundary.
      if (!List.of("SIGNING_KEY_GENERATION_ENTERED", "WRAPPING_KEY_GENERATION_ENTERED")
          .contains(boundary)) {
        throw held();
      }
      String previous = "SIGNING_KEY_GENERATION_ENTERED".equals(boundary) ? "RESERVED" :
          "SIGNING_KEY_GENERATION_ENTERED";
      if (raw.image.containsKey("candidateCipher") || !previous.equals(raw.image.get("phase"))) {
        throw held();
      }
      Map<String, Object> next = new LinkedHashMap<>(raw.image);
      next.put("phase", boundary);
      raw = store.commit63(raw, next);
    }

    void retainEncryptedCandidate63(PersonalGuestCandidate63 candidate) throws Exception {
      requireOriginal63();
      candidate.requireExactOriginal63(owner, this);
      // Encryption runs once, from WRAPPING_KEY_GENERATION_ENTERED and before any candidate
      // ciphertext exists.
      if (!"WRAPPING_KEY_GENERATION_ENTERED".equals(raw.image.get("phase")) ||
          raw.image.containsKey("candidateCipher")) {
        throw held();
      }
      Crypto63 crypto = new Crypto63();
      store.cryptos.add(crypto);
      try {
        crypto.key = candidate.originalWrappingKey63(owner, this);
        crypto.cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Init without a parameter spec lets the provider choose the IV, which getIV reads back
        // after doFinal and which is stored next to the ciphertext.
        crypto.cipher.init(Cipher.ENCRYPT_MODE, crypto.key);
        // The current-snapshot check is repeated after calls out to the candidate and the cipher,
        // so a store re-read or changed meanwhile stops the step before anything is written.
        requireOriginal63();
        crypto.cipher.updateAAD(aad63());
        crypto.plain = candidate.originalEncryptedCandidatePlaintext63(owner, this)
            .getBytes(StandardCharsets.UTF_8);
        crypto.encoded = crypto.cipher.doFinal(crypto.plain);
        crypto.iv = crypto.cipher.getIV();
        crypto.providerReturned = true;
        requireOriginal63();
        Map<String, Object> next = new LinkedHashMap<>(raw.image);
        next.put("candidateCipher", Base64Url.encode(crypto.encoded));
        next.put("candidateIv", Base64Url.encode(crypto.iv));
        next.put("identityKeyHash", candidate.originalKeyHash63(owner, this));
        next.put("phase", "CANDIDATE_PREPARED");
        raw = store.commit63(raw, next);
        crypto.normal = true;
      } catch (Throwable failure) {
        crypto.failure = failure;
        throw failure;
      } finally {
        // Only the UTF-8 byte copy is zeroed, on success and on failure alike.
        if (crypto.plain != null) Arrays.fill(crypto.plain, (byte) 0);
      }
    }

    long beginOriginalProof63() throws Exception {
      requireOriginal63();
      // Allowed from CANDIDATE_PREPARED for the first attempt, or from PROOF_RETURNED_NEGATIVE
      // only when previousSettled is TRUE.
      String phase = String.valueOf(raw.image.get("phase"));
      if (!"CANDIDATE_PREPARED".equals(phase) && (!"PROOF_RETURNED_NEGATIVE".equals(phase) ||
          !Boolean.TRUE.equals(raw.image.get("previousSettled")))) {
        throw held();
      }
      if ("PROOF_RETURNED_NEGATIVE".equals(phase)) {
        owner.requirePreviousOriginalAttemptReturned63(raw.image);
      }
      Object attemptValue = raw.image.get("attempt");
      if (!(attemptValue instanceof Long)) throw held();
      long attempt = (Long) attemptValue;
      // Keeps at most 64 attempts: a stored 0 becomes 1, a stored 63 becomes 64, a stored 64
      // throws held(). With this range addExact cannot overflow.
      if (attempt < 0L || attempt >= 64L) throw held();
      Map<String, Object> next = new LinkedHashMap<>(raw.image);
      next.put("attempt", Math.addExact(attempt, 1L));
      next.put("phase", "PROOF_RESERVED");
      next.put("previousSettled", Boolean.FALSE);
      // The attempt number is committed before it is returned, so a failed commit hands out no
      // number.
      raw = store.commit63(raw, next);
      return attempt + 1L;
    }

    String decryptOriginalCandidate63(PersonalGuestCandidate63 candidate) throws Exception {
      requireOriginal63();
      candidate.requireExactOriginal63(owner, this);
      // Decryption is allowed only while an attempt is reserved, not in other phases.
      if (!"PROOF_RESERVED".equals(raw.image.get("phase"))) throw held();
      Crypto63 crypto = new Crypto63();
      store.cryptos.add(crypto);
      try {
        crypto.key = candidate.originalWrappingKey63(owner, this);
        crypto.cipher = Cipher.getInstance("AES/GCM/NoPadding");
        crypto.iv = Base64Url.decode(text63(raw.image, "candidateIv"));
        crypto.encoded = Base64Url.decode(text63(raw.image, "candidateCipher"));
        // Uses the stored IV with a 128-bit tag and the same AAD as at encryption; a different
        // device, journal revision or operation, or altered ciphertext, makes doFinal throw
        // instead of returning bytes.
        crypto.cipher.init(Cipher.DECRYPT_MODE, crypto.key,
            new GCMParameterSpec(128, crypto.iv));
        crypto.cipher.updateAAD(aad63());
        crypto.plain = crypto.cipher.doFinal(crypto.encoded);
        crypto.providerReturned = true;
        requireOriginal63();
        // A strict decoder that reports malformed or unmappable bytes instead of substituting
        // replacement characters, so damaged plaintext throws rather than reaching the candidate
        // check.
        String plaintext = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(crypto.plain)).toString();
        candidate.requireExactCandidatePlaintext63(owner, this, plaintext);
        requireOriginal63();
        crypto.normal = true;
        return plaintext;
      } catch (Throwable failure) {
        crypto.failure = failure;
        throw failure;
      } finally {
        if (crypto.plain != null) Arrays.fill(crypto.plain, (byte) 0);
      }
    }

    /**
     * Encrypts the request body for the reserved attempt, stores it with its digest and moves the
     * phase to PROOF_INFLIGHT before returning the prepared proof.
     */
    PreparedProof63 retainEncryptedOriginalProof63(PersonalGuestCandidate63 candidate,
        PersonalGuestEnrollmentWire63.RequestData63 request, String proofFamily) throws Exception {
      requireOriginal63();
      candidate.requireExactOriginalEnrollment63(owner, this, request, proofFamily);
      Object attemptValue = raw.image.get("attempt");
      // The attempt must be the one reserved by beginOriginalProof63, a Long from 1 to 64.
      if (!"PROOF_RESERVED".equals(raw.image.get("phase")) ||
          !(attemptValue instanceof Long) || (Long) attemptValue < 1L ||
          (Long) attemptValue > 64L) {
        throw held();
      }
      long attempt = (Long) attemptValue;
      // For attempt 3 the keys are attempt.3.cipher, attempt.3.iv and attempt.3.digest; any of
      // them already present throws held(), so a stored attempt is never overwritten.
      String prefix = "attempt." + attempt + '.';
      if (raw.image.containsKey(prefix + "cipher") || raw.image.containsKey(prefix + "iv") ||
          raw.image.containsKey(prefix + "digest")) {
        throw held();
      }
      Crypto63 crypto = new Crypto63();
      store.cryptos.add(crypto);
      try {
        crypto.key = candidate.originalWrappingKey63(owner, this);
        crypto.cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The plaintext is the request body carrying the proof.
        crypto.cipher.init(Cipher.ENCRYPT_MODE, crypto.key);
        // The attempt number is part of the AAD, so ciphertext stored for attempt 2 will not
        // authenticate as attempt 3.
        crypto.cipher.updateAAD(attemptAad63(attempt));
        crypto.plain = MiniJson.stringify(request.originalBody63(proofFamily))
            .getBytes(StandardCharsets.UTF_8);
        crypto.encoded = crypto.cipher.doFinal(crypto.plain);
        crypto.iv = crypto.cipher.getIV();
        crypto.providerReturned = true;
        requireOriginal63();
        // The enrollment is checked again after encryption so the stored ciphertext matches the
        // request that is returned.
        candidate.requireExactOriginalEnrollment63(owner, this, request, proofFamily);
        // The digest is taken from the plaintext body before finally zeroes it; PreparedProof63
        // later compares it with the stored attempt digest.
        String digest = AndroidManualPreauthWire63.hash(crypto.plain);
        Map<String, Object> next = new LinkedHashMap<>(raw.image);
        next.put(prefix + "cipher", Base64Url.encode(crypto.encoded));
        next.put(prefix + "iv", Base64Url.encode(crypto.iv));
        next.put(prefix + "digest", digest);
        next.put("phase", "PROOF_INFLIGHT");
        raw = store.commit63(raw, next);
        crypto.normal = true;
        return new PreparedProof63(this, candidate, request, proofFamily, attempt, digest);
      } catch (Throwable failure) {
        crypto.failure = failure;
        throw failure;
      } finally {
        if (crypto.plain != null) Arrays.fill(crypto.plain, (byte) 0);
      }
    }

    /**
     * Records a negative return of the in-flight attempt after the checkpoint proves it may write for
     * this pending setup.
     */
    void acknowledgeOriginalNegativeReturn63(
        HostAssignmentProcessOwner.PersonalGuestAttemptReturned63 checkpoint) throws Exception {
      // The checkpoint path skips the worker-thread check; the checkpoint must first accept this
      // pending setup as its writer, and requireCurrent63 receives both.
      if (checkpoint == null) throw held();
      checkpoint.requireNegativeCheckpointWriter63(owner, this);
      store.requireCurrent63(raw, this, checkpoint);
      if (!"PROOF_INFLIGHT".equals(raw.image.get("phase"))) throw held();
      Map<String, Object> next = new LinkedHashMap<>(raw.image);
      next.put("phase", "PROOF_RETURNED_NEGATIVE");
      next.put("previousSettled", Boolean.TRUE);
      next.put("previousReturnDigest", checkpoint.originalPublicDigest63());
      // The key uses the stored attempt, for attempt 2 attempt.2.returnedDigest;
      // previousReturnDigest holds only the latest return, while the per-attempt keys keep each
      // one.
      next.put("attempt." + raw.image.get("attempt") + ".returnedDigest",
          checkpoint.originalPublicDigest63());
      raw = store.commit63(raw, next, this, checkpoint);
    }

    /**
     * Records the confirmation of the in-flight attempt as COMMITTED; it stays unsettled until the
     * completed return is acknowledged.
     */
    void acknowledgeOriginalConfirmed63(PersonalGuestCandidate63.PersonalConfirmation63 confirmation)
        throws Exception {
      // Runs on the worker path. The guestConfirmedImageHash stored here is what
      // requireCompatibleConfirmedImage63 later compares with the actual guest image.
      requireOriginal63();
      confirmation.requireOriginal63(owner, this);
      if (!"PROOF_INFLIGHT".equals(raw.image.get("phase"))) throw held();
      Map<String, Object> next = new LinkedHashMap<>(raw.image);
      next.put("phase", "COMMITTED");
      next.put("previousSettled", Boolean.FALSE);
      next.put("confirmedReceiptDigest", confirmation.originalPublicReceiptDigest63());
      next.put("guestConfirmedImageHash", confirmation.originalGuestImageHash63());
      next.put("attempt." + raw.image.get("attempt") + ".confirmedDigest",
          confirmation.originalPublicReceiptDigest63());
      raw = store.commit63(raw, next);
    }

    void acknowledgeOriginalCompletedReturn63(
        HostAssignmentProcessOwner.PersonalGuestAttemptReturned63 checkpoint) throws Exception {
      if (checkpoint == null) throw held();
      checkpoint.requirePositiveCheckpointWriter63(owner, this);
      store.requireCurrent63(raw, this, checkpoint);
      // Only a COMMITTED image that is still unsettled can advance to COMMITTED_RETURNED, the one
      // stored phase the static compatibility check accepts.
      if (!"COMMITTED".equals(raw.image.get("phase")) ||
          !Boolean.FALSE.equals(raw.image.get("previousSettled"))) {
        throw held();
      }
      Map<String, Object> next = new LinkedHashMap<>(raw.image);
      next.put("phase", "COMMITTED_RETURNED");
      next.put("previousSettled", Boolean.TRUE);
      next.put("completedReturnDigest", checkpoint.originalPublicDigest63());
      next.put("attempt." + raw.image.get("attempt") + ".completedDigest",
          checkpoint.originalPublicDigest63());
      raw = store.commit63(raw, next, this, checkpoint);
    }

    /**
     * Newline-separated label, device, journal revision and operation, encoded as US-ASCII;
     * encryption and decryption must build identical bytes.
     */
    private byte[] aad63() {
      return ("FRONT-SUPPORT-PERSONAL-GUEST-CANDIDATE/1\n" + device + '\n' +
          journalRevision + '\n' + operation).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Same layout as aad63 with a different label and the attempt appended in decimal.
     */
    private byte[] attemptAad63(long attempt) {
      return ("FRONT-SUPPORT-PERSONAL-GUEST-PROOF-ATTEMPT/1\n" + device + '\n' +
          journalRevision + '\n' + operation + '\n' + attempt)
          .getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public String toString() {
      return "OriginalPersonalGuestPending63[REDACTED_NOT_GUEST_OR_CAPTURE_GRANT]";
    }
  }

  /** Signed request whose attempt is already stored as PROOF_INFLIGHT. */
  static final class PreparedProof63 {
    private final Pending63 pending;
    private final PersonalGuestCandidate63 candidate;
    private final PersonalGuestEnrollmentWire63.RequestData63 request;
    private final String proof;
    private final long attempt;
    private final String digest;

    private PreparedProof63(Pending63 pending, PersonalGuestCandidate63 candidate,
        PersonalGuestEnrollmentWire63.RequestData63 request, String proof, long attempt,
        String digest) {
      this.pending = pending;
      this.candidate = candidate;
      this.request = request;
      this.proof = proof;
      this.attempt = attempt;
      this.digest = digest;
    }

    void requireOriginal63(HostAssignmentProcessOwner.PersonalGuestSetup63 owner)
        throws Exception {
      // Gate for both accessors: the pending setup must be current, the enrollment must still
      // match, and the stored image must still be PROOF_INFLIGHT for this attempt number and
      // digest. After either acknowledgement changes the phase, this object yields nothing more.
      pending.requireOriginal63();
      candidate.requireExactOriginalEnrollment63(owner, pending, request, proof);
      if (pending.owner != owner || !"PROOF_INFLIGHT".equals(pending.raw.image.get("phase")) ||
          !Long.valueOf(attempt).equals(pending.raw.image.get("attempt")) ||
          !digest.equals(pending.raw.image.get("attempt." + attempt + ".digest"))) {
        throw held();
      }
    }

    PersonalGuestEnrollmentWire63.RequestData63 request63(
        HostAssignmentProcessOwner.PersonalGuestSetup63 owner) throws Exception {
      requireOriginal63(owner);
      return request;
    }

    Map<String, Object> body63(HostAssignmentProcessOwner.PersonalGuestSetup63 owner)
        throws Exception {
      requireOriginal63(owner);
      // The body is rebuilt from the request on each call; the stored ciphertext is not decrypted
      // here.
      return request.originalBody63(proof);
    }

    @Override
    public String toString() {
      return "OriginalEncryptedPersonalGuestProof63[REDACTED_NOT_ENROLLED]";
    }
  }

  /**
   * Progress of one commit63 call: commitEntered is set just before commit(), commitReturned after
   * it returns true, normal after current advances, and failure holds whatever was thrown.
   */
  private static final class Write63 {
    final Raw63 original;
    final Map<String, Object> expected;
    SharedPreferences.Editor editor;
    Map<String, Object> actual;
    boolean commitEntered;
    boolean commitReturned;
    boolean normal;
    Throwable failure;

    Write63(Raw63 original, Map<String, Object> expected) {
      this.original = original;
      this.expected = expected;
    }
  }

  /**
   * Progress of one static compatibility check, linked to the previous check through previous.
   */
  private static final class CompatibilityRead63 {
    final Context application;
    final Map<String, Object> guest;
    SharedPreferences preferences;
    Map<String, Object> image;
    CompatibilityRead63 previous;
    boolean returned;
    Throwable failure;

    CompatibilityRead63(Context application, Map<String, Object> guest) {
      this.application = application;
      this.guest = guest;
    }
  }

  /**
   * Progress of one readOriginal63 call; returned is set only after both worker checks pass.
   */
  private static final class Read63 {
    SharedPreferences preferences;
    Map<String, Object> image;
    boolean returned;
  }

  /**
   * State of one cipher operation; the plain bytes are zeroed in finally, while the record remains
   * in cryptos with its other fields set.
   */
  private static final class Crypto63 {
    boolean providerReturned;
    boolean normal;
    Throwable failure;
    SecretKey key;
    Cipher cipher;
    byte[] iv;
    byte[] encoded;
    byte[] plain;
  }
}

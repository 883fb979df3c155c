/*
 * Tracks which invitation IDs are visible for one active account, hiding those whose SHA-256
 * hashes a Store records as dismissed. activate and reset bump a generation counter. Callers
 * capture scope and generation, and observe and dismiss compare them through current() both before
 * and after Store I/O, so results for a replaced account or generation are dropped. Store calls
 * run outside the monitor, and field updates happen only inside synchronized blocks after that
 * re-check.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Small, testable dismissal state. */
public final class NotificationDismissalModel {
  public static final int MAX_ACCOUNTS = 32;
  /**
   * Upper bound on a dismissed-hash set, enforced by validated, so a merge that grows past it
   * throws.
   */
  public static final int MAX_DISMISSED = 2_048;

  /** Private account namespace. Never put a provider or bearer credential here. */
  public record Scope(String namespace) {
    /**
     * The namespace must be exactly 64 lowercase hex characters, the shape that hash produces.
     */
    public Scope {
      if (namespace == null || !namespace.matches("[a-f0-9]{64}"))
        throw new IllegalArgumentException("Hashed account scope required");
    }

    /**
     * Derives the namespace from a canonical service URL and a stripped, lowercased email. For
     * example, an https URL with an explicit port 443 and a trailing slash hashes the same as one
     * without either.
     */
    public static Scope account(String baseUrl, String email) {
      var service = URI.create(Objects.requireNonNull(baseUrl)).normalize();
      var user = Objects.requireNonNull(email).strip().toLowerCase(Locale.ROOT);
      // Rejects a URL without a host, with user info, a query or a fragment, or with a scheme
      // other than http or https. Also rejects an email that is not text@text without whitespace
      // or control characters, or that is longer than 320 characters.
      if (service.getHost() == null || service.getUserInfo() != null || service.getQuery() != null
          || service.getFragment() != null || (!"https".equalsIgnoreCase(service.getScheme())
          && !"http".equalsIgnoreCase(service.getScheme())) || !user.matches("[^\\s@\\p{Cntrl}]+@[^\\s@\\p{Cntrl}]+")
          || user.length() > 320)
        throw new IllegalArgumentException("Service and account identity required, never a bearer");
      var scheme = service.getScheme().toLowerCase(Locale.ROOT);
      var port = service.getPort();
      var defaultPort = scheme.equals("https") ? 443 : 80;
      // getPort returns -1 when no port is given, so an explicit default port is folded into that
      // same case.
      if (port == defaultPort) port = -1;
      var canonical = scheme + "://" + service.getHost().toLowerCase(Locale.ROOT)
          + (port < 0 ? "" : ":" + port)
          + Objects.toString(service.getPath(), "").replaceAll("/+$", "");
      // The prefix keeps account hashes apart from invitation hashes, and the newlines keep URL
      // and email from running together.
      return new Scope(hash("notification-account-v1\n" + canonical + "\n" + user));
    }
  }

  public record Snapshot(Scope scope, long generation, List<String> visibleIds) {
    /**
     * Stores an immutable copy of the visible IDs.
     */
    public Snapshot { visibleIds = List.copyOf(visibleIds); }
  }

  /** Local persistence of dismissed invitation hashes per account namespace. */
  public interface Store {
    Set<String> load(String accountNamespace) throws IOException;

    /** Must not publish without re-checking and mutually excluding the final fence. */
    Set<String> add(String accountNamespace, Set<String> invitationIdentityHashes, BooleanSupplier lastAuthorityFence) throws IOException;
  }

  private final Store store;
  /**
   * Null means no account is active, before the first activate or after reset.
   */
  private Scope scope;
  /**
   * Bumped by every activate and reset; a captured value is current only while it still equals
   * this counter.
   */
  private long generation;
  private List<String> observed = List.of();
  /**
   * Subset of observed whose hashes are not in knownDismissed, in observed order.
   */
  private List<String> visible = List.of();
  /**
   * Cached dismissed hashes, grown only through merge and cleared on activate and reset.
   */
  private Set<String> knownDismissed = Set.of();

  public NotificationDismissalModel(Store store) {
    this.store = Objects.requireNonNull(store);
  }

  /**
   * Even re-activating the same scope bumps the generation, which makes earlier snapshots stale;
   * the returned value is what observe expects.
   */
  public synchronized long activate(Scope value) {
    scope = Objects.requireNonNull(value);
    generation++;
    observed = visible = List.of();
    knownDismissed = Set.of();
    return generation;
  }

  public synchronized void reset() {
    scope = null;
    generation++;
    observed = visible = List.of();
    knownDismissed = Set.of();
  }

  public synchronized Snapshot snapshot() { return new Snapshot(scope, generation, visible); }

  public synchronized boolean current(Scope wanted, long wantedGeneration) {
    return scope != null && scope.equals(wanted) && generation == wantedGeneration;
  }

  /**
   * Refresh hidden local suppression, then replace the observed set.
   */
  public Snapshot observe(Scope wanted, long wantedGeneration, List<String> invitationIds) throws IOException {
    // IDs are validated before any state check; duplicates collapse and keep their first position.
    var unique = new LinkedHashSet<String>();
    for (var id : invitationIds) {
      if (!validId(id)) throw new IOException("Invalid notification identity");
      unique.add(id);
    }
    // A stale request returns the current snapshot without touching the store.
    if (!current(wanted, wantedGeneration)) return snapshot();
    // Loading runs outside the lock, so slow storage does not block other synchronized methods.
    var hidden = validated(store.load(wanted.namespace()));
    synchronized (this) {
      // Re-checked after the I/O; an activate or reset in the meantime discards the loaded data.
      if (!current(wanted, wantedGeneration)) return snapshot();
      // Merging keeps hashes already cached from earlier loads or dismissals, even if this load
      // lacks them.
      knownDismissed = merge(knownDismissed, hidden);
      observed = List.copyOf(unique);
      visible = observed.stream()
          .filter(id -> !knownDismissed.contains(idHash(id)))
          .collect(Collectors.toList());
      return snapshot();
    }
  }

  /**
   * Persist before updating the visible list. Both the caller's fence and the
   * captured scope and generation must still hold after the write.
   */
  public boolean dismiss(Snapshot captured, List<String> requestedIds, BooleanSupplier presentationAuthorityFence) throws IOException {
    var lifetimeFence = Objects.requireNonNull(presentationAuthorityFence);
    // A missing or stale capture, or a closed caller fence, returns false rather than throwing.
    if (captured == null || captured.scope() == null
        || !current(captured.scope(), captured.generation()) || !lifetimeFence.getAsBoolean()) return false;
    var identifiers = new LinkedHashSet<String>();
    for (var id : requestedIds) {
      // Each ID must appear in the captured visible list; otherwise this throws before anything is
      // persisted.
      if (!captured.visibleIds().contains(id) || !validId(id))
        throw new IOException("Notification is not in the captured view");
      identifiers.add(idHash(id));
    }
    // An empty request returns false without calling the store.
    if (identifiers.isEmpty()) return false;
    // Joins the generation check with the caller's fence; the store is handed it, and it is
    // evaluated again below under the lock.
    BooleanSupplier persistenceFence = () -> current(captured.scope(), captured.generation())
        && lifetimeFence.getAsBoolean();
    var persisted = validated(store.add(captured.scope().namespace(), Set.copyOf(identifiers), persistenceFence));
    // If the store's result lacks any requested hash, this returns false and local state is left
    // unchanged.
    if (!persisted.containsAll(identifiers)) return false;
    synchronized (this) {
      // If the account or fence changed during the write, this returns false even though the store
      // already recorded the hashes.
      if (!persistenceFence.getAsBoolean()) return false;
      knownDismissed = merge(knownDismissed, persisted);
      // Recomputed from the current observed list rather than the captured one, so later
      // observations stay consistent.
      visible = observed.stream()
          .filter(id -> !knownDismissed.contains(idHash(id)))
          .collect(Collectors.toList());
      return true;
    }
  }

  /**
   * Null, more than 2,048 entries, or any entry that is not 64 lowercase hex characters gives
   * IOException; otherwise an immutable copy is returned.
   */
  public static Set<String> validated(Set<String> values) throws IOException {
    if (values == null || values.size() > MAX_DISMISSED
        || values.stream().anyMatch(value -> value == null || !value.matches("[a-f0-9]{64}")))
      throw new IOException("Invalid local notification history");
    return Set.copyOf(values);
  }

  /**
   * Both inputs and the union are validated, so 2,000 existing plus 100 new distinct hashes, 2,100
   * in total, throws.
   */
  public static Set<String> merge(Set<String> existing, Set<String> addition) throws IOException {
    var merged = new TreeSet<>(validated(existing));
    merged.addAll(validated(addition));
    return validated(merged);
  }

  /**
   * IDs are 1 to 128 letters, digits, underscores or hyphens.
   */
  private static boolean validId(String id) { return id != null && id.matches("[A-Za-z0-9_-]{1,128}"); }
  private static String idHash(String id) { return hash("sharing-invitation-v1\n" + id); }
  /**
   * Returns SHA-256 of the UTF-8 text as 64 lowercase hex characters, the form Scope and validated
   * accept.
   */
  private static String hash(String text) {
    try {
      var digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
      // Lowercase hexadecimal encoding of the digest.
      var encoded = new StringBuilder(digest.length * 2);
      for (var octet : digest) {
        // High nibble first, so the byte 0xA5 becomes "a5".
        encoded.append(Character.forDigit((octet >>> 4) & 0xf, 16));
        encoded.append(Character.forDigit(octet & 0xf, 16));
      }
      return encoded.toString();
    }
    catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
  }
}

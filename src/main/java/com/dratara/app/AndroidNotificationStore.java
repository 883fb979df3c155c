/*
 * Stores, for each namespace key in a private SharedPreferences file, a set of dismissal strings
 * joined by newlines in sorted order. Both load and add go through read, which passes the
 * namespace to NotificationDismissalModel.Scope, limits the stored text, rejects duplicates and
 * returns NotificationDismissalModel.validated. add merges in new values and writes them
 * synchronously with commit. It checks the caller's BooleanSupplier before the key limit and again
 * just before writing, so a stale request leaves storage untouched.
 */
package com.dratara.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.dratara.p2p.NotificationDismissalModel;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

final class AndroidNotificationStore implements NotificationDismissalModel.Store {
  /**
   * Static so every instance, even over the same file, serialises its read-merge-write.
   */
  private static final Object LOCK = new Object();
  private final SharedPreferences preferences;

  AndroidNotificationStore(Context context) {
    this(context.getApplicationContext().getSharedPreferences("front_support_notification_dismissals_v1",
        Context.MODE_PRIVATE));
  }

  AndroidNotificationStore(SharedPreferences preferences) {
    this.preferences = Objects.requireNonNull(preferences);
  }

  @Override
  public Set<String> load(String namespace) throws IOException {
    synchronized (LOCK) {
      return read(namespace);
    }
  }

  @Override
  public Set<String> add(String namespace, Set<String> additions, BooleanSupplier current)
      throws IOException {
    synchronized (LOCK) {
      Set<String> old = read(namespace);
      Set<String> merged = NotificationDismissalModel.merge(old, additions);
      // When the caller's condition no longer holds, the stored set is returned and nothing is
      // written.
      if (!current.getAsBoolean()) return old;
      if (!preferences.contains(namespace)
          && preferences.getAll().size() >= 32) {
        throw new IOException("Local notification account limit reached");
      }
      if (!current.getAsBoolean()) return old;
      // Sorting with TreeSet gives a stable stored order; commit returns false when the write
      // fails.
      if (!preferences.edit().putString(namespace, String.join("\n", new TreeSet<>(merged))).commit()) {
        throw new IOException("Could not persist local notification history");
      }
      return merged;
    }
  }

  private Set<String> read(String namespace) throws IOException {
    // Constructed and discarded, so any exception its constructor throws for this namespace stops
    // the read.
    new NotificationDismissalModel.Scope(namespace);
    String raw;
    try {
      raw = preferences.getString(namespace, "");
    } catch (ClassCastException invalid) {
      throw new IOException("Invalid local notification history", invalid);
    }
    // 133,120 is 130 × 1024 characters.
    if (raw == null || raw.length() > 133_120) {
      throw new IOException("Invalid local notification history");
    }
    if (raw.isEmpty()) return Collections.emptySet();
    Set<String> values = new HashSet<>();
    // A limit of -1 keeps trailing empty pieces, so "a\n" yields "a" and "". "a\na" fails as a
    // duplicate.
    for (String value : raw.split("\n", -1)) {
      if (!values.add(value)) {
        throw new IOException("Invalid duplicate notification history");
      }
    }
    return NotificationDismissalModel.validated(values);
  }
}

/*
 * Checks, one step at a time, whether a saved company browsing request may be restored, and hands
 * out its query and filter at most once. A Carrier pairs an anchor with the request; the object
 * moves through the phases READS, NAVIGATION, ROWS and DELIVERY to CONSUMED. The caller must
 * supply the company list and the profile, then call navigation, then awaitRows, rows and
 * consumed. A failed check, a supplier that reports false or throws, or an anchor mismatch moves
 * it to RETIRED, after which every step returns null, false or nothing.
 */
package com.dratara.app;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Single-consumer verification for company browsing restoration. */
final class CompanyBrowseRestoration {
  /**
   * RETIRED and CONSUMED are terminal; no method leaves them.
   */
  private enum Phase { READS, NAVIGATION, ROWS, DELIVERY, CONSUMED, RETIRED }

  private final Carrier carrier;
  private final BooleanSupplier originalCurrent;
  private Phase phase = Phase.READS;
  private List<CompanyAccountSettingsModel.Company> companies;
  private CompanyAccountSettingsModel.Profile profile;
  private Navigation navigation;
  private Object rowsOwner;
  private Delivery delivery;

  CompanyBrowseRestoration(Carrier carrier, ControllerActorAnchor.Anchor paired, BooleanSupplier originalCurrent) {
    this.carrier = Objects.requireNonNull(carrier);
    this.originalCurrent = Objects.requireNonNull(originalCurrent);
    // The anchors are compared by reference, so a carrier made for another anchor starts out
    // retired.
    if (carrier.anchor != paired) phase = Phase.RETIRED;
  }

  /**
   * Terminal phases return false without calling the supplier; a false answer from the supplier
   * retires this object for good.
   */
  boolean current() {
    if (phase == Phase.RETIRED || phase == Phase.CONSUMED) return false;
    boolean ready;
    try { ready = originalCurrent.getAsBoolean(); } catch (RuntimeException | Error storeDefect) { retire(); throw storeDefect; }
    if (!ready) retire();
    // The phase is read again after the supplier runs, so a retirement during that call still
    // gives false.
    return ready && phase != Phase.RETIRED && phase != Phase.CONSUMED;
  }

  boolean pending() { return phase != Phase.RETIRED && phase != Phase.CONSUMED; }
  boolean reading() { return phase == Phase.READS; }
  /**
   * Drops the verified lists and the pending delivery so nothing from them can be handed out
   * later.
   */
  void retire() { phase = Phase.RETIRED; companies = null; profile = null; rowsOwner = null; delivery = null; }

  /**
   * The first accepted list wins; later calls, or calls outside READS, are ignored. A list is
   * rejected if it has more than 100 rows, a null row, a repeated or invalid id, an empty or
   * over-120-character name, a name with control characters, or a role outside the four allowed;
   * for example, two rows with one id make seen.add return false.
   */
  void list(List<CompanyAccountSettingsModel.Company> supplied) throws IOException {
    if (!current() || phase != Phase.READS || companies != null) return;
    try {
      if (supplied == null || supplied.size() > 100) throw invalid();
      Set<String> seen = new HashSet<>();
      for (CompanyAccountSettingsModel.Company row : supplied) {
        if (row == null || !seen.add(CompanyAccountSettingsModel.companyId(row.companyId()))
            || row.name() == null || row.name().isEmpty() || row.name().length() > 120
            || row.role() == null || !Set.of("OWNER", "ADMIN", "TECHNICIAN", "VIEWER").contains(row.role())) throw invalid();
        for (int i = 0; i < row.name().length(); i++) if (Character.isISOControl(row.name().charAt(i))) throw invalid();
      }
      // The list is stored only if the request is still current after validation, as an
      // unmodifiable copy.
      if (current() && phase == Phase.READS) companies = List.copyOf(supplied);
    } catch (IOException | RuntimeException | Error rejected) { retire(); throw rejected; }
  }

  /**
   * A null profile retires and throws; the first non-null profile is kept, and later ones are
   * ignored.
   */
  void profile(CompanyAccountSettingsModel.Profile supplied) {
    if (!current() || phase != Phase.READS || profile != null) return;
    if (supplied == null) { retire(); throw new IllegalArgumentException("Verified profile required"); }
    profile = supplied;
  }

  /**
   * Returns an empty list before a list is accepted and after retirement or consumption.
   */
  List<CompanyAccountSettingsModel.Company> companies() { return companies == null ? Collections.emptyList() : companies; }

  /**
   * Succeeds only when the requested company is in both the fetched list and the profile with the
   * same role; otherwise it retires. A section that is not automatically restorable or not in
   * available falls back to "overview". For example, "settings" with available
   * ["overview","devices"] gives Navigation(id, "overview", true).
   */
  Navigation navigation(List<String> available) {
    if (!current() || phase != Phase.READS || companies == null || profile == null) return null;
    CompanyAccountSettingsModel.Company listed = null;
    CompanyAccountSettingsModel.Company approved = null;
    for (CompanyAccountSettingsModel.Company row : companies) {
      if (row.companyId().equals(carrier.intent.companyId())) listed = row;
    }
    for (CompanyAccountSettingsModel.Company row : profile.companies()) {
      if (row.companyId().equals(carrier.intent.companyId())) approved = row;
    }
    if (listed == null || approved == null || !listed.role().equals(approved.role())) {
      retire();
      return null;
    }
    boolean downgrade = !carrier.intent.automaticallyRestorable() || !available.contains(carrier.intent.section());
    String section = downgrade ? "overview" : carrier.intent.section();
    // If even "overview" is not offered, nothing can be shown, so the request is retired.
    if (!available.contains(section)) { retire(); return null; }
    navigation = new Navigation(carrier.intent.companyId(), section, downgrade);
    phase = Phase.NAVIGATION;
    return navigation;
  }

  boolean ready() { return current() && phase == Phase.READS && companies != null && profile != null; }

  /**
   * Uses the same role match as navigation, but only reports the result and never retires.
   */
  boolean approvedRequested() {
    if (!ready()) return false;
    for (CompanyAccountSettingsModel.Company row : companies) {
      if (row.companyId().equals(carrier.intent.companyId())) {
        for (CompanyAccountSettingsModel.Company approved : profile.companies()) {
          if (approved.companyId().equals(row.companyId())) return approved.role().equals(row.role());
        }
      }
    }
    return false;
  }

  String requestedCompany() { return carrier.intent.companyId(); }

  /**
   * Binds the expected row producer, and proceeds only for the navigated company and section;
   * other calls are ignored.
   */
  void awaitRows(Object original, String companyId, String section) {
    if (!current() || phase != Phase.NAVIGATION || original == null
        || !navigation.companyId().equals(companyId) || !navigation.section().equals(section)) return;
    rowsOwner = original;
    phase = Phase.ROWS;
  }

  /**
   * The row producer is compared by reference to the one bound in awaitRows.
   */
  Delivery rows(Object original, String companyId, String section) {
    if (!current() || phase != Phase.ROWS || rowsOwner != original
        || !navigation.companyId().equals(companyId) || !navigation.section().equals(section)) return null;
    // Query and filter pass on only for a list section that was not downgraded. For example,
    // members, query "ann" and filter 2 give ("ann", 2, true, false); downgraded, they give ("",
    // 0, false, true).
    boolean list = !navigation.downgraded() && carrier.intent.listSection();
    delivery = new Delivery(
        list ? carrier.intent.query() : "",
        list ? carrier.intent.memberFilter() : 0,
        list,
        navigation.downgraded());
    phase = Phase.DELIVERY;
    return delivery;
  }

  boolean delivering(Delivery original) { return current() && phase == Phase.DELIVERY && delivery == original; }

  /**
   * It checks only the phase and the delivery's identity, not the supplier, so a delivery handed
   * out can always be closed.
   */
  void consumed(Delivery original) {
    if (phase != Phase.DELIVERY || delivery != original) return;
    phase = Phase.CONSUMED;
    rowsOwner = null; delivery = null; companies = null; profile = null;
  }

  /**
   * One message for every validation failure, so it does not say which field failed.
   */
  private static IOException invalid() { return new IOException("Company browsing information could not be verified"); }
  @Override public String toString() { return "CompanyBrowseRestoration[redacted]"; }

  static final class Carrier {
    final ControllerActorAnchor.Anchor anchor; final CompanyBrowseIntent intent;
    Carrier(ControllerActorAnchor.Anchor anchor, CompanyBrowseIntent intent) {
      this.anchor = Objects.requireNonNull(anchor); this.intent = Objects.requireNonNull(intent);
    }
    @Override public String toString() { return "CompanyBrowseCarrier[redacted]"; }
  }

  static record Navigation(String companyId, String section, boolean downgraded) {}

  /**
   * The private constructor leaves rows as the only place a Delivery is created.
   */
  static final class Delivery {
    final String query; final int memberFilter; final boolean list; final boolean downgraded;
    private Delivery(String query, int memberFilter, boolean list, boolean downgraded) {
      this.query = query; this.memberFilter = memberFilter; this.list = list; this.downgraded = downgraded;
    }
    @Override public String toString() { return "CompanyBrowseDelivery[redacted]"; }
  }
}

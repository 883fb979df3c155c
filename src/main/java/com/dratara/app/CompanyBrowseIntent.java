/*
 * Holds one company browsing request and checks it when it is built, so an instance that exists
 * always has a valid company id, a known section, a short query without control characters and a
 * member filter that only the members section can set. Callers then ask whether the section may be
 * restored automatically and whether it is a list section.
 */
package com.dratara.app;

import java.io.IOException;
import java.util.Set;

/** Immutable, validated company browsing request. */
final record CompanyBrowseIntent(String companyId, String section, String query, int memberFilter) {
  private static final Set<String> SECTIONS =
      Set.of(
          "overview", "devices", "members", "requests", "settings", "audit", "licenses",
          "invitations", "grants");

  CompanyBrowseIntent(String companyId, String section, String query, int memberFilter) {
    try {
      // The company id check is delegated, and its checked IOException is rethrown as an unchecked
      // IllegalArgumentException so the constructor fails like the other checks.
      CompanyAccountSettingsModel.companyId(companyId);
    } catch (IOException invalid) {
      throw new IllegalArgumentException("Invalid browsing company", invalid);
    }
    // Query may be 0 to 256 characters and memberFilter 0 to 2, but only "members" may use a
    // nonzero filter: section "devices" with memberFilter 1 is rejected.
    if (section == null
        || !SECTIONS.contains(section)
        || query == null
        || query.length() > 256
        || memberFilter < 0
        || memberFilter > 2
        || (!section.equals("members") && memberFilter != 0)) {
      throw new IllegalArgumentException("Invalid browsing request");
    }
    for (int i = 0; i < query.length(); i++) {
      if (Character.isISOControl(query.charAt(i))) {
        throw new IllegalArgumentException("Invalid browsing query");
      }
    }
    this.companyId = companyId;
    this.section = section;
    this.query = query;
    this.memberFilter = memberFilter;
  }

  public String companyId() { return companyId; }
  public String section() { return section; }
  public String query() { return query; }
  public int memberFilter() { return memberFilter; }
  /**
   * Requests, settings and grants are never restored directly; restoration shows "overview"
   * instead.
   */
  boolean automaticallyRestorable() {
    return !Set.of("requests", "settings", "grants").contains(section);
  }
  /**
   * Only these sections receive the saved query and member filter when delivered.
   */
  boolean listSection() {
    return Set.of("devices", "members", "audit", "invitations").contains(section);
  }

  @Override
  public String toString() {
    return "CompanyBrowseIntent[redacted]";
  }
}

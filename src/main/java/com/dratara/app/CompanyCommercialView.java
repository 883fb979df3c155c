/*
 * Turns a JSON commercial usage payload into a Snapshot of four counts, or null if any field
 * differs from what is expected. The payload must be schema 1 for the requested company, with
 * billing and enforcement off, provider and status unconfigured, no concurrency measure and a JSON
 * null plan. Only the usage counts are returned.
 */
package com.dratara.app;

import org.json.JSONObject;

/**
 * Strictly verified company-scoped commercial usage snapshot. Only the usage counts cross this
 * boundary.
 */
final class CompanyCommercialView {
  static Snapshot parse(JSONObject data, String companyId) {
    if (data == null || !Long.valueOf(1L).equals(count(data, "schemaVersion"))) return null;
    if (companyId == null || companyId.isEmpty() || !companyId.equals(data.optString("companyId"))) return null;
    // The flags must be real JSON false; a string "false" or a missing key fails the check.
    if (!Boolean.FALSE.equals(data.opt("billingEnabled"))
        || !Boolean.FALSE.equals(data.opt("enforcementEnabled"))
        || !"UNCONFIGURED".equals(data.optString("provider"))
        || !"NOT_CONFIGURED".equals(data.optString("status"))
        || !Boolean.FALSE.equals(data.opt("concurrencyMeasured"))
        || !data.has("currentPlan") || !data.isNull("currentPlan")) return null;
    JSONObject usage = data.optJSONObject("usage");
    if (usage == null) return null;
    Long active = count(usage, "activeMembers");
    Long pending = count(usage, "pendingInvitations");
    Long support = count(usage, "activeSupportUsers");
    Long devices = count(usage, "registeredHostDevices");
    // Support users are counted among active members, so 2 active with 3 support returns null.
    if (active == null || pending == null || support == null || devices == null
        || support > active) return null;
    return new Snapshot(active, pending, support, devices);
  }

  /**
   * Accepts only Integer or Long values, so 3.0, "3" and negative numbers all give null.
   */
  private static Long count(JSONObject data, String name) {
    Object value = data.opt(name);
    if (!(value instanceof Integer) && !(value instanceof Long)) return null;
    long result = ((Number) value).longValue();
    return result >= 0 ? Long.valueOf(result) : null;
  }

  /** Immutable usage counts; each is non-negative. */
  static record Snapshot(
      long activeMembers,
      long pendingInvitations,
      long activeSupportUsers,
      long registeredHostDevices) {}
}

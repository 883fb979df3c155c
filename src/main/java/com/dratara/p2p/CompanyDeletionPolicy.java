/*
 * Builds a company deletion request and checks the server's receipt afterwards. request refuses
 * unless the caller is the owner, typed the company name exactly and acknowledged the workspace
 * deletion; requireReceipt accepts only a receipt saying the company was closed while its accounts
 * and devices were kept.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/** Closed destructive-action contract for company deletion. */
public final class CompanyDeletionPolicy {
  private static final Set<String> RECEIPT_FIELDS = Set.of(
      "companyId", "status", "deleted", "accountsDeleted", "devicesDeleted");
  private CompanyDeletionPolicy() {}

  public static Map<String, Object> request(String companyId, String role, String companyName, String confirmationName,
      boolean workspaceAcknowledged) {
    // The ID must be a lowercase hyphenated 8-4-4-4-12 hex string, and the confirmation must equal
    // the name exactly, including case and spacing.
    if (companyId == null || !companyId.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
        || !"OWNER".equals(role) || companyName == null || companyName.isBlank() || companyName.length() > 120
        || companyName.codePoints().anyMatch(Character::isISOControl) || !companyName.equals(confirmationName)
        || !workspaceAcknowledged)
      throw new IllegalArgumentException("Confirm the original company name and deletion consequences");
    return Map.of("companyId", companyId, "confirmName", confirmationName,
        "acknowledgeWorkspaceDeletion", true);
  }

  public static void requireReceipt(String companyId, Map<String, Object> receipt) throws IOException {
    // The key set must equal RECEIPT_FIELDS exactly, so a receipt with any extra or missing field
    // is refused.
    if (companyId == null || receipt == null || !receipt.keySet().equals(RECEIPT_FIELDS)
        || !companyId.equals(receipt.get("companyId")) || !"CLOSED".equals(receipt.get("status"))
        || !Boolean.TRUE.equals(receipt.get("deleted")) || !Boolean.FALSE.equals(receipt.get("accountsDeleted"))
        || !Boolean.FALSE.equals(receipt.get("devicesDeleted")))
      throw new IOException("Company deletion was not confirmed; refresh the company list before retrying");
  }
}

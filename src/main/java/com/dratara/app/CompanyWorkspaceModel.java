/*
 * Makes stateless company-context decisions: which visible company to select, which selection to
 * keep after a write, whether a member row is editable, device-management rights, and normalizing
 * and validating input. Missing JSON fields read as empty strings through optString, so they fail
 * the role, status and permission checks rather than throwing.
 */
package com.dratara.app;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure company-context decisions. */
final class CompanyWorkspaceModel {
    /**
     * The order of preference is the backend choice, then the saved one, then the first visible
     * ID, then "" when nothing is visible. An ID not in the visible list is ignored.
     */
    static String selectedCompany(
            List<String> visibleIds, String backendSelected, String saved) {
        if (backendSelected != null && visibleIds.contains(backendSelected)) {
            return backendSelected;
        }
        if (saved != null && visibleIds.contains(saved)) {
            return saved;
        }
        return visibleIds.isEmpty() ? "" : visibleIds.get(0);
    }

    /**
     * An empty route whose response carries a companyId selects that company. Accepting an
     * invitation on the members route selects the invited company. In every other case the saved
     * selection stays.
     */
    static String selectionAfterWrite(
            String route, JSONObject request, JSONObject response, String saved) {
        if (route.isEmpty() && response != null
            && !response.optString("companyId").isEmpty()) {
            return response.optString("companyId");
        }
        if (route.equals("members")
            && request.optString("action").equals("accept")) {
            return request.optString("companyId");
        }
        return saved;
    }

    /**
     * Role and status must both match the listed values exactly, including case.
     */
    static boolean editableMember(JSONObject member) {
        return member != null
            && List.of("ADMIN", "TECHNICIAN", "VIEWER").contains(member.optString("role"))
            && List.of("ACTIVE", "INVITED").contains(member.optString("status"));
    }

    static boolean permission(JSONObject member, String expected) {
        JSONArray permissions = member == null ? null : member.optJSONArray("permissions");
        if (permissions != null) {
            for (int i = 0; i < permissions.length(); i++) {
                if (expected.equals(permissions.optString(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An owner always passes. Anyone else needs both the VIEW and MANAGE_ACCESS permissions.
     */
    static boolean canManageDevice(boolean isOwner, JSONObject member) {
        return isOwner || (permission(member, "VIEW") && permission(member, "MANAGE_ACCESS"));
    }

    static String normalizeDeviceId(String value) {
        // Removes whitespace and hyphens, for example "12 34-56" becomes "123456".
        return value == null ? "" : value.replaceAll("[\\s-]", "");
    }

    static boolean validCompanyName(String value) {
        // The length is counted in UTF-16 units, and any control character rejects the name.
        return value != null && !value.isBlank() && value.length() <= 120
            && value.chars().noneMatch(Character::isISOControl);
    }

    private CompanyWorkspaceModel() {}
}

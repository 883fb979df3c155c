/*
 * Validates one member's access grant for a set of company devices, then applies it device by
 * device through a caller-supplied Writer. The constructor fixes the reviewed device list, and
 * request and apply both work only from it. apply reports progress as a Result that separates
 * confirmed, uncertain and unattempted devices.
 */
package com.dratara.p2p;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/** Policy and execution model for grouped company-device access changes. */
public record CompanyAccessPlan(String companyId, String email, List<String> deviceIds, Profile profile) {
    public CompanyAccessPlan {
        if (companyId == null || companyId.isBlank() || email == null || !email.contains("@") || profile == null)
            throw new IllegalArgumentException("A company, member and access profile are required");
        // Duplicates are dropped in first-seen order, so ["123456789", "123456789", "987654321"]
        // becomes two IDs and the limit of 100 counts distinct IDs.
        var ids = List.copyOf(new LinkedHashSet<>(Objects.requireNonNull(deviceIds)));
        if (ids.isEmpty() || ids.size() > 100 || ids.stream().anyMatch(id -> !id.matches("[0-9]{9}")))
            throw new IllegalArgumentException("Select between 1 and 100 valid device IDs");
        deviceIds = ids;
    }
    /** VIEWER gets view-only access; ADMIN and TECHNICIAN get every profile; other roles get none. */
    public static List<Profile> profilesFor(String role) {
        // A null role becomes the empty string and falls to the default, so it gets no profiles;
        // matching is case-sensitive.
        return switch (Objects.toString(role, "")) {
            case "ADMIN", "TECHNICIAN" -> List.of(Profile.values());
            case "VIEWER" -> List.of(Profile.VIEW_ONLY);
            default -> List.of();
        };
    }

    public Map<String, Object> request(String deviceId) {
        // Only reviewed devices can produce a grant request.
        if (!deviceIds.contains(deviceId)) throw new IllegalArgumentException("Device not reviewed");
        return Map.of("companyId", companyId, "email", email, "deviceId", deviceId,
                "action", "grant", "permissions", profile.permissions());
    }

    /** Apply in review order, stopping at the first write error, which leaves that device's outcome unknown. */
    public Result apply(BooleanSupplier stillAuthorized, Writer writer) {
        var confirmed = new ArrayList<String>();
        for (var index = 0; index < deviceIds.size(); index++) {
            // Authorization is rechecked before every write, so a revocation mid-run lists the
            // current device and the rest as not attempted, with no uncertain device.
            if (!stillAuthorized.getAsBoolean())
                return new Result(confirmed, "", deviceIds.subList(index, deviceIds.size()));
            var id = deviceIds.get(index);
            try {
                writer.write(request(id));
                confirmed.add(id);
            } catch (Exception error) {
                // Catching InterruptedException clears the interrupt flag, so it is set again
                // here.
                if (error instanceof InterruptedException) Thread.currentThread().interrupt();
                // A failed write may or may not have taken effect; with devices A, B, C and a
                // failure on B, the result is confirmed [A], uncertain B, not attempted [C].
                return new Result(confirmed, id, deviceIds.subList(index + 1, deviceIds.size()));
            }
        }
        return new Result(confirmed, "", List.of());
    }
    public enum Profile {
        VIEW_ONLY(List.of("VIEW")),
        CONTROL(List.of("VIEW", "REMOTE_CONTROL")),
        CONTROL_FILES(List.of("VIEW", "REMOTE_CONTROL", "FILE_TRANSFER"));
        private final List<String> permissions;
        Profile(List<String> permissions) {
            this.permissions = permissions;
        }
        public List<String> permissions() {
            return permissions;
        }
    }
    public interface Writer { void write(Map<String, Object> request) throws Exception; }
    public record Result(List<String> confirmed, String uncertainDevice, List<String> notAttempted) {
        public Result {
            confirmed = List.copyOf(confirmed);
            notAttempted = List.copyOf(notAttempted);
        }
        public boolean complete() {
            // An empty uncertainDevice means no write failed.
            return uncertainDevice.isEmpty() && notAttempted.isEmpty();
        }
    }
}

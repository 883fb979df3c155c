/*
 * Parses a JSON scheduling response into an immutable context of workspaces. Input that does not
 * match the exact expected shape, including input that throws while being read, yields the shared
 * UNAVAILABLE instance instead of an exception. parse checks the top-level fields; outside legacy
 * mode it then walks the workspace page, requiring unique ids in strictly ascending order after
 * the requested cursor. selection turns the workspace a user picked into a Scope, scope reads a
 * Scope back out of a meeting object, and Scope.matches compares the two so a meeting can be
 * checked against the scope it should belong to.
 */
package com.dratara.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeMeetingSchedulingContext {
    static final String LEGACY = "LEGACY_UNCHANGED";
    static final String DEVELOPMENT = "DEVELOPMENT_ONLY";
    /**
     * This is 2^53 − 1, the largest integer a double holds exactly, so any revision accepted here
     * survives a round trip through a double-based JSON number.
     */
    private static final long MAX_SAFE_INTEGER = 9007199254740991L;

    /**
     * Has verified false, scheduling disabled and an empty mode and cursor, so selection returns
     * null for it before looking at any workspace.
     */
    static final NativeMeetingSchedulingContext UNAVAILABLE =
            new NativeMeetingSchedulingContext(
                    false, "", false, Collections.emptyList(), ""
            );

    final boolean verified;
    final String mode;
    final boolean schedulingEnabled;
    final List<Workspace> workspaces;
    final String nextCursor;

    private NativeMeetingSchedulingContext(
            boolean verified,
            String mode,
            boolean enabled,
            List<Workspace> workspaces,
            String nextCursor
    ) {
        this.verified = verified;
        this.mode = mode;
        this.schedulingEnabled = enabled;
        // The list is copied before it is wrapped, so later changes to the caller's list, such as
        // parse's rows, cannot reach this context.
        this.workspaces = Collections.unmodifiableList(
                new ArrayList<>(workspaces)
        );
        this.nextCursor = nextCursor;
    }

    /**
     * Only lowercase hex in 8-4-4-4-12 groups passes, and matches must cover the whole string, so
     * uppercase letters or surrounding text fail; a non-String value, including null, returns
     * false.
     */
    static boolean uuid(Object value) {
        return value instanceof String && ((String) value).matches(
                "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-"
                        + "[0-9a-f]{4}-[0-9a-f]{12}"
        );
    }

    /**
     * Returns the value as a long only if it is a finite number with no fractional part between 1
     * and MAX_SAFE_INTEGER, otherwise null. For example, 3.0 gives 3, while 3.5 gives null because
     * 3.5 != 3, and 0 gives null.
     */
    private static Long revision(Object value) {
        return value instanceof Number
                && Double.isFinite(((Number) value).doubleValue())
                && ((Number) value).doubleValue() ==
                ((Number) value).longValue()
                && ((Number) value).longValue() >= 1L
                && ((Number) value).longValue() <=
                MAX_SAFE_INTEGER
                ? ((Number) value).longValue()
                : null;
    }

    /**
     * requestedCursor is the cursor the caller asked for, where an empty string means the first
     * page; a null cursor is rejected.
     */
    static NativeMeetingSchedulingContext parse(
            JSONObject value,
            String requestedCursor
    ) {
        try {
            // The eight keys checked here, combined with length() == 8, leave no room for any
            // extra key. Because && binds tighter than ||, a non-empty cursor must be a uuid while
            // an empty one passes. schemaVersion must compare equal to 1, so 1.0 is accepted. The
            // three feature flags must be Boolean false exactly, and the page may hold at most 100
            // workspaces.
            if (
                    requestedCursor == null
                            || !requestedCursor.isEmpty()
                            && !uuid(requestedCursor)
                            || value == null
                            || value.length() != 8
                            || !(value.opt("schemaVersion")
                            instanceof Number)
                            || ((Number) value.opt(
                            "schemaVersion")).doubleValue() != 1
                            || !(value.opt("mode") instanceof String)
                            || !NativeMeetingSet25.of(
                            LEGACY,
                            DEVELOPMENT
                    ).contains((String) value.opt("mode"))
                            || !(value.opt("schedulingEnabled")
                            instanceof Boolean)
                            || !Boolean.FALSE.equals(value.opt(
                            "runtimeMediaLicensed"
                    ))
                            || !Boolean.FALSE.equals(value.opt(
                            "concurrentHostedCapacityEnforced"
                    ))
                            || !Boolean.FALSE.equals(value.opt(
                            "paidActivation"
                    ))
                            || !(value.opt("nextCursor")
                            instanceof String)
                            || !((String) value.opt("nextCursor"))
                            .isEmpty()
                            && !uuid(value.opt("nextCursor"))
                            || !(value.opt("workspaces")
                            instanceof JSONArray)
                            || ((JSONArray) value.opt(
                            "workspaces"
                    )).length() > 100
            ) {
                return UNAVAILABLE;
            }
            String mode = (String) value.opt("mode");
            boolean enabled =
                    (Boolean) value.opt("schedulingEnabled");
            String cursor = (String) value.opt("nextCursor");
            JSONArray input =
                    (JSONArray) value.opt("workspaces");
            // Legacy mode carries no workspaces. It is accepted only when the workspace array, the
            // returned cursor and the requested cursor are all empty; the enabled flag is still
            // kept.
            if (mode.equals(LEGACY)) {
                return input.length() == 0
                        && cursor.isEmpty()
                        && requestedCursor.isEmpty()
                        ? new NativeMeetingSchedulingContext(
                        true,
                        mode,
                        enabled,
                        Collections.emptyList(),
                        ""
                )
                        : UNAVAILABLE;
            }
            List<Workspace> rows = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            // Every id must sort after previous. When the cursor starts empty, the first id always
            // passes, because any non-empty string compares greater than "". Equal-length
            // lowercase hex compares lexicographically in the same order as numerically.
            String previous = requestedCursor;
            for (int index = 0; index < input.length(); index++) {
                Object object = input.opt(index);
                // A row has 5 or 6 keys, and all five required keys must be present with the right
                // types. The name must be non-blank after trimming, at most 160 chars and contain
                // no NUL character (indexOf(0) looks for code point 0). The type and restriction
                // must come from the fixed sets.
                if (!(object instanceof JSONObject)
                        || ((JSONObject) object).length() != 5
                        && ((JSONObject) object).length() != 6
                        || !uuid(((JSONObject) object).opt(
                        "workspaceId"
                ))
                        || !(((JSONObject) object).opt("name")
                        instanceof String)
                        || ((String) ((JSONObject) object).opt(
                        "name"
                )).trim().isEmpty()
                        || ((String) ((JSONObject) object).opt(
                        "name"
                )).length() > 160
                        || ((String) ((JSONObject) object).opt(
                        "name"
                )).indexOf(0) >= 0
                        || !(((JSONObject) object).opt("type")
                        instanceof String)
                        || !NativeMeetingSet25.of(
                        "PERSONAL",
                        "ORGANIZATION"
                ).contains((String) ((JSONObject) object).opt(
                        "type"
                ))
                        || !(((JSONObject) object).opt("canSchedule")
                        instanceof Boolean)
                        || !(((JSONObject) object).opt("restriction")
                        instanceof String)
                        || !NativeMeetingSet25.of(
                        "NONE",
                        "SCHEDULING_UNAVAILABLE",
                        "POLICY_UNCONFIGURED",
                        "CAPACITY_UNAVAILABLE",
                        "NOT_ASSIGNED"
                ).contains((String) ((JSONObject) object).opt(
                        "restriction"
                ))
                ) {
                    return UNAVAILABLE;
                }
                // Each key must come from the allowed list. With five required keys already
                // confirmed, a sixth key can therefore only be policyRevision.
                for (
                        Iterator<String> keys =
                                ((JSONObject) object).keys(); keys.hasNext();
                ) {
                    if (!NativeMeetingSet25.of(
                            "workspaceId",
                            "name",
                            "type",
                            "canSchedule",
                            "restriction",
                            "policyRevision"
                    ).contains(keys.next())
                    ) {
                        return UNAVAILABLE;
                    }
                }
                String id =
                        ((JSONObject) object).getString(
                                "workspaceId"
                        );
                boolean canSchedule =
                        (Boolean) ((JSONObject) object).opt(
                                "canSchedule"
                        );
                String restriction =
                        (String) ((JSONObject) object).opt(
                                "restriction"
                        );
                Long workspaceRevision =
                        ((JSONObject) object).has("policyRevision")
                                ? revision(
                                ((JSONObject) object).opt(
                                        "policyRevision"
                                )
                        )
                                : null;
                // Rejects a repeated id, an id not above the previous one, and a policyRevision
                // that is present but invalid. It also ties canSchedule to restriction: a
                // schedulable row needs scheduling enabled, restriction NONE and a revision, and a
                // row that cannot schedule must not claim NONE.
                if (
                        !ids.add(id)
                                || id.compareTo(previous) <= 0
                                || ((JSONObject) object).has(
                                "policyRevision"
                        )
                                && workspaceRevision == null
                                || canSchedule
                                && (!enabled
                                || !restriction.equals("NONE")
                                || workspaceRevision == null)
                                || !canSchedule
                                && restriction.equals("NONE")
                ) {
                    return UNAVAILABLE;
                }
                // Advancing previous after each row makes the whole page strictly ascending. If
                // the second id equals the first, the page is rejected at the next row.
                previous = id;
                rows.add(new Workspace(
                        id,
                        (String) ((JSONObject) object).opt(
                                "name"
                        ),
                        (String) ((JSONObject) object).opt(
                                "type"
                        ),
                        canSchedule,
                        restriction,
                        workspaceRevision
                ));
            }
            // A non-empty nextCursor must sort above the requested cursor and must not sort below
            // the last id on this page, though it may equal it. With requested R and last id L, it
            // needs cursor > R and cursor >= L. An empty cursor means there is no next page.
            if (
                    !cursor.isEmpty()
                            && (cursor.compareTo(requestedCursor) <= 0
                            || cursor.compareTo(previous) < 0)
            ) {
                return UNAVAILABLE;
            }
            return new NativeMeetingSchedulingContext(
                    true,
                    mode,
                    enabled,
                    rows,
                    cursor
            );
        } catch (Exception error) {
            return UNAVAILABLE;
        }
    }

    /**
     * Linear search over the current page only. A null or unknown id returns null, because
     * String.equals(null) is false.
     */
    Workspace workspace(String id) {
        for (Workspace workspace : workspaces) {
            if (workspace.id.equals(id)) {
                return workspace;
            }
        }
        return null;
    }

    /**
     * Returns null whenever scheduling cannot proceed. Legacy mode gives a legacy scope only when
     * no workspace was picked. In development mode, the picked workspace must be on this page and
     * schedulable, and its revision is then non-null because parse requires one for canSchedule
     * rows.
     */
    Scope selection(String selectedWorkspaceId) {
        if (!verified || !schedulingEnabled) {
            return null;
        }
        if (mode.equals(LEGACY)) {
            return selectedWorkspaceId == null
                    || selectedWorkspaceId.isEmpty()
                    ? new Scope(LEGACY, null, null)
                    : null;
        }
        Workspace workspace = workspace(selectedWorkspaceId);
        return workspace == null || !workspace.canSchedule
                ? null
                : new Scope(
                DEVELOPMENT,
                workspace.id,
                workspace.policyRevision
        );
    }

    /**
     * Both workspaceId and hostPolicyRevision must be present as keys even in legacy mode, where
     * they must hold explicit JSON nulls. A mode other than the two constants returns null.
     */
    static Scope scope(JSONObject meeting) {
        if (meeting == null
                || !(meeting.opt("hostEntitlementMode")
                instanceof String)
                || !meeting.has("workspaceId")
                || !meeting.has("hostPolicyRevision")) {
            return null;
        }
        String mode = (String) meeting.opt(
                "hostEntitlementMode"
        );
        if (mode.equals(LEGACY)) {
            return meeting.isNull("workspaceId")
                    && meeting.isNull("hostPolicyRevision")
                    ? new Scope(LEGACY, null, null)
                    : null;
        }
        // revision() also returns null for a JSON null, so a development meeting without a valid
        // revision falls to null below.
        Long revision =
                revision(meeting.opt("hostPolicyRevision"));
        return mode.equals(DEVELOPMENT)
                && uuid(meeting.opt("workspaceId"))
                && revision != null
                ? new Scope(
                DEVELOPMENT,
                meeting.optString("workspaceId"),
                revision
        )
                : null;
    }

    /**
     * SCHEDULING_UNAVAILABLE and any unrecognised code share the default key.
     */
    static NativeMeetingText.Key restriction(String value) {
        switch (value) {
            case "NONE":
                return NativeMeetingText.Key.WORKSPACE_READY;
            case "NOT_ASSIGNED":
                return NativeMeetingText.Key.WORKSPACE_NOT_ASSIGNED;
            case "POLICY_UNCONFIGURED":
                return NativeMeetingText.Key.WORKSPACE_UNCONFIGURED;
            case "CAPACITY_UNAVAILABLE":
                return NativeMeetingText.Key.WORKSPACE_CAPACITY;
            default:
                return NativeMeetingText.Key
                        .SCHEDULING_UNAVAILABLE;
        }
    }

    /**
     * One validated workspace row. policyRevision is null only when the key was absent, and it is
     * never null when canSchedule is true.
     */
    static final class Workspace {
        final String id;
        final String name;
        final String type;
        final boolean canSchedule;
        final String restriction;
        final Long policyRevision;

        private Workspace(
                String id,
                String name,
                String type,
                boolean canSchedule,
                String restriction,
                Long policyRevision
        ) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.canSchedule = canSchedule;
            this.restriction = restriction;
            this.policyRevision = policyRevision;
        }
    }

    /**
     * The mode a meeting is scheduled under. In legacy mode both workspaceId and policyRevision
     * are null; in development mode both are set.
     */
    static final class Scope {
        final String mode;
        final String workspaceId;
        final Long policyRevision;

        private Scope(
                String mode,
                String workspaceId,
                Long policyRevision
        ) {
            this.mode = mode;
            this.workspaceId = workspaceId;
            this.policyRevision = policyRevision;
        }

        /**
         * Rebuilds the meeting's own scope with scope(), so a malformed meeting never matches.
         * Objects.equals treats the two legacy nulls as equal and compares Long revisions by
         * value.
         */
        boolean matches(JSONObject meeting) {
            Scope actual = scope(meeting);
            return actual != null
                    && mode.equals(actual.mode)
                    && Objects.equals(
                    workspaceId,
                    actual.workspaceId
            )
                    && Objects.equals(
                    policyRevision,
                    actual.policyRevision
            );
        }
    }
}

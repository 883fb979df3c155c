/*
 * Turns an account profile and a browsed company into an immutable navigation context: the viewed
 * company's name and approved role, the new-Host default and how it was chosen, and counts of
 * pending and rejected join requests. context() walks the profile's companies once to resolve
 * names and role. It then classifies the default state and tallies request statuses through
 * CompanyAccountSettingsModel.historyStatus. Scope separately records the token, email and
 * generation a request started with, so a late result can be checked against the account that is
 * still signed in.
 */
package com.dratara.app;

final class CompanyNavigationModel {
    /**
     * UNVERIFIED is produced only when no profile is available; the other four are derived from a
     * profile in context().
     */
    enum DefaultState {UNVERIFIED, NONE, AUTOMATIC, SELECTED, SELECTION_REQUIRED}

    record Context(DefaultState defaultState, String viewingId, String viewingName, String viewingRole,
                   String defaultId, String defaultName, int pendingRequests, int rejectedRequests) {
        /**
         * The role is filled in only when a profile company's id equals the browsed id, so an
         * empty role means the viewed company is not approved for this account.
         */
        boolean viewingApproved() {return !viewingRole.isEmpty();}
        /**
         * False whenever either id is empty, so a context with no profile or no default is never
         * reported as differing.
         */
        boolean differentDefault() {
            return !viewingId.isEmpty() && !defaultId.isEmpty() && !viewingId.equals(defaultId);
        }
    }

    /** Builds the navigation context for the browsed company from the account's profile, if one is known. */
    static Context context(CompanyAccountSettingsModel.Profile profile, String browsedCompanyId, String browsedCompanyName) {
        // A null id becomes empty so the equals calls below never receive null.
        String safeId = browsedCompanyId == null ? "" : browsedCompanyId;
        String viewingName = label(browsedCompanyName);
        // Without a profile nothing can be confirmed: the browsed label is kept, role and default
        // stay blank and both counts are zero.
        if (profile == null) return new Context(DefaultState.UNVERIFIED, safeId, viewingName, "", "", "", 0, 0);
        String viewingRole = "";
        String defaultName = "";
        for (CompanyAccountSettingsModel.Company company : profile.companies()) {
            // A matching profile company replaces the browsed label with its own name, even if
            // label() rejected that label.
            if (company.companyId().equals(safeId)) {viewingName = company.name(); viewingRole = company.role();}
            if (company.companyId().equals(profile.automaticCompanyId())) defaultName = company.name();
        }
        // The checks run in order: no companies gives NONE before selectionRequired is read. For
        // example, one company, selectionRequired false and an empty primaryCompanyId gives
        // AUTOMATIC.
        DefaultState state = profile.companies().isEmpty() ? DefaultState.NONE
                : profile.selectionRequired() ? DefaultState.SELECTION_REQUIRED
                : !profile.primaryCompanyId().isEmpty() ? DefaultState.SELECTED : DefaultState.AUTOMATIC;
        int pending = 0;
        int rejected = 0;
        // Statuses other than PENDING and REJECTED count toward neither total.
        for (CompanyAccountSettingsModel.Request request : profile.joinRequests()) {
            CompanyAccountSettingsModel.Status status = CompanyAccountSettingsModel.historyStatus(profile, request);
            if (status == CompanyAccountSettingsModel.Status.PENDING) pending++;
            if (status == CompanyAccountSettingsModel.Status.REJECTED) rejected++;
        }
        return new Context(state, safeId, viewingName, viewingRole, profile.automaticCompanyId(), defaultName,
                pending, rejected);
    }

    private static String label(String value) {
        // Names over 120 characters or containing any control character become empty rather than
        // trimmed; a name containing a newline shows as blank.
        if (value == null || value.length() > 120) return "";
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) return "";
        }
        return value;
    }

    /** The account a request was started for; it is still current only if nothing about the account changed. */
    static final class Scope {
        private final String token;
        private final String email;
        private final long generation;

        Scope(String token, String email, long generation) {
            if (CompanyManagedCreation.blank(token) || CompanyManagedCreation.blank(email)) {
                throw new IllegalArgumentException("Original account is required");
            }
            this.token = token;
            this.email = email;
            this.generation = generation;
        }

        String token() {
            return token;
        }

        /**
         * All six checks must hold: the app is in the foreground, the generation is unchanged, and
         * the token and email match both the live and the stored values. Switching account,
         * signing out or going to the background makes the scope stale.
         */
        boolean current(String currentToken, String currentEmail, long currentGeneration,
                        String storedToken, String storedEmail, boolean foreground) {
            return foreground && generation == currentGeneration && token.equals(currentToken)
                    && email.equals(currentEmail) && token.equals(storedToken) && email.equals(storedEmail);
        }
    }

    private CompanyNavigationModel() {}
}

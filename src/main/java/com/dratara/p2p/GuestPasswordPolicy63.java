package com.dratara.p2p;

/** Guest password policy, independent of UI and transport code. */
public final class GuestPasswordPolicy63 {
    private GuestPasswordPolicy63() { }

    /**
     * @param normalizedSupplied the normalized supplied password
     * @return whether the supplied password must be matched
     */
    public static boolean matchRequired(boolean hostRequiresKey, String normalizedSupplied) {
        if (normalizedSupplied == null) {
            throw new IllegalArgumentException("Normalized supplied password is required");
        }
        // A match is needed when the Host requires a key or any password was supplied. An empty
        // password with no requirement skips the match.
        return hostRequiresKey || !normalizedSupplied.isEmpty();
    }
}

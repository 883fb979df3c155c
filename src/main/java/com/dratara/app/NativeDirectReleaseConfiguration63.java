/*
 * selected() is a constant, so the direct profile is fixed at build time. While it returns false,
 * originalRoutes and originalTrust throw IllegalStateException before building anything, and the
 * callers in the other files that check selected() treat the profile as off.
 */
package com.dratara.app;

final class NativeDirectReleaseConfiguration63 {
    private NativeDirectReleaseConfiguration63() {
    }

    static boolean selected() {
        return false;
    }

    /**
     * Builds route data from the build's portal base URL and the given portal's assignment base
     * URL through NativeDirectRouteData63.checkedData, whose exceptions pass straight through.
     */
    static NativeDirectRouteData63 originalRoutes(PortalClient exactOriginalPortal)
            throws Exception {
        if (!selected() || exactOriginalPortal == null) {
            throw new IllegalStateException("Original direct transport unavailable");
        }
        return NativeDirectRouteData63.checkedData(
                BuildConfig.PORTAL_BASE_URL,
                "",
                exactOriginalPortal.originalAssignmentBaseUrl59());
    }

    static NativeDirectMediaLease63.ConfiguredTrust originalTrust()
            throws Exception {
        if (!selected()) {
            throw new IllegalStateException("Direct meeting profile is not selected");
        }
        // Checks the fixed origin against the portal base URL before any trust value is returned.
        NativeDirectReleaseOrigin63.requireFixedOrigin(
                "",
                BuildConfig.PORTAL_BASE_URL);
        return new NativeDirectMediaLease63.ConfiguredTrust(
                "",
                "",
                "",
                "");
    }
}

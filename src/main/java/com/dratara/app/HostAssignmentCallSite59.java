package com.dratara.app;

import android.os.Looper;

/** Gate that requires the original host-assignment protocol, checked on the main thread. */
final class HostAssignmentCallSite59 {
    private HostAssignmentCallSite59() {}
    /**
     * Always true, so every gated HostAccountStore method throws.
     */
    static boolean enabled() { return true; }
    /**
     * Runs only on the main looper, then hands the protocol check to the portal, which may throw
     * OriginalHostAssignmentRequired.
     */
    static void requireProtocolBeforeAnyMutationOnMain(PortalClient originalPortal)
            throws PortalClient.OriginalHostAssignmentRequired {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Exact original Android main callback required");
        originalPortal.requireOriginalHostAssignmentProtocol();
    }
}

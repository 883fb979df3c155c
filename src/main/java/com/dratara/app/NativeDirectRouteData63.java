package com.dratara.app;

import java.net.URI;

/**
 * The routes one direct meeting launch may use: the portal's API base, the fixed media origin
 * (the ICE origin, see NativeDirectIceData63) and the base of the portal client that opened the
 * launch. Built only through checkedData, so a held instance has passed its checks.
 */
final class NativeDirectRouteData63 {
    /**
     * Normalized https API base without a trailing slash; request paths start with "/".
     */
    final String apiBase;
    final String mediaOrigin;

    private NativeDirectRouteData63(String apiBase, String mediaOrigin) {
        this.apiBase = apiBase;
        this.mediaOrigin = mediaOrigin;
    }

    /**
     * Refuses a non-https or query-carrying API base, a media origin that is not the release's
     * fixed origin for that base, and a portal whose base is not exactly the API base: the
     * launch's portal must be the configured one, not a client built for another service.
     */
    static NativeDirectRouteData63 checkedData(String apiBase, String mediaOrigin,
                                               String assignmentBaseUrl) throws Exception {
        URI api = NativeDirectReleaseOrigin63.https(apiBase);
        if (api.getRawQuery() != null) {
            throw unavailable();
        }
        String base = apiBase.endsWith("/") ? apiBase.substring(0, apiBase.length() - 1) : apiBase;
        NativeDirectReleaseOrigin63.requireFixedOrigin(mediaOrigin, base);
        if (!base.equals(assignmentBaseUrl)) {
            throw unavailable();
        }
        return new NativeDirectRouteData63(base, mediaOrigin);
    }

    private static Exception unavailable() {
        return new Exception("Original direct routes unavailable");
    }

    @Override
    public String toString() {
        return "OriginalDirect63Routes[" + apiBase + "]";
    }
}

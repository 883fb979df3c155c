package com.dratara.app;

import java.net.URI;

/**
 * Checks the release's fixed direct-meeting origin against the portal it is shipped with.
 */
final class NativeDirectReleaseOrigin63 {
    private NativeDirectReleaseOrigin63() {
    }

    /**
     * The configured origin must be a bare https origin (no user, port, path, query or fragment),
     * and the portal base an https URL on the same host. An empty configuration always fails.
     */
    static void requireFixedOrigin(String configuredOrigin, String portalBase) throws Exception {
        URI origin = https(configuredOrigin);
        URI portal = https(portalBase);
        if (origin.getPort() != -1
                || origin.getRawPath() != null && !origin.getRawPath().isEmpty()
                || origin.getRawQuery() != null
                || !origin.getHost().equalsIgnoreCase(portal.getHost())) {
            throw unavailable();
        }
    }

    /**
     * Parses an https URL with a host and without credentials or fragment.
     */
    static URI https(String value) throws Exception {
        if (value == null || value.isEmpty() || !value.trim().equals(value)) {
            throw unavailable();
        }
        URI uri;
        try {
            uri = new URI(value);
        } catch (Exception invalid) {
            throw unavailable();
        }
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
            throw unavailable();
        }
        return uri;
    }

    private static Exception unavailable() {
        return new Exception("Original direct release origin unavailable");
    }
}

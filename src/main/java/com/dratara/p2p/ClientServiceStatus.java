/*
 * Turns a decoded status response map into an immutable value. The whole response is refused with
 * one generic IOException when any field is missing, has the wrong type, is out of range, or does
 * not match the caller's platform and build. parse reads fields through integer and bool,
 * cross-checks the update flags against the builds, and screens any link with trustedDownload.
 * notice and noticeKey then reduce the result to one display state.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Map;

/** Validated client-status response for one platform and client build. */
public final class ClientServiceStatus {
    /**
     * Ordered by display priority; notice returns the first that applies.
     */
    public enum Notice { NONE, MAINTENANCE, REQUIRED, AVAILABLE }
    public final String platform;
    public final int clientBuild;
    public final boolean maintenance;
    public final String maintenanceRevision;
    public final int retryAfterSeconds;
    public final int minimumBuild;
    public final int latestBuild;
    public final boolean updateRequired;
    public final boolean updateAvailable;
    public final URI updateUrl;

    private ClientServiceStatus(String platform, int clientBuild, boolean maintenance, String maintenanceRevision,
            int retryAfterSeconds, int minimumBuild, int latestBuild, boolean updateRequired,
            boolean updateAvailable, URI updateUrl) {
        this.platform = platform; this.clientBuild = clientBuild; this.maintenance = maintenance;
        this.maintenanceRevision = maintenanceRevision; this.retryAfterSeconds = retryAfterSeconds;
        this.minimumBuild = minimumBuild; this.latestBuild = latestBuild; this.updateRequired = updateRequired;
        this.updateAvailable = updateAvailable; this.updateUrl = updateUrl;
    }

    public static ClientServiceStatus parse(Map<String, Object> body, String enforcedPlatform,
            int enforcedClientBuild) throws IOException {
        if (body == null || (!"WINDOWS".equals(enforcedPlatform) && !"ANDROID".equals(enforcedPlatform))
                || enforcedClientBuild < 0) throw invalid();
        // integer accepts any Number whose decimal text is an exact int: 3.0 gives 3, while 3.5 or
        // a Long of 2147483648 fail in intValueExact and are refused.
        int schema = integer(body, "schemaVersion");
        // The reply must echo the caller's platform and build, or it is refused.
        if (schema != 1 || !enforcedPlatform.equals(body.get("platform"))
                || integer(body, "clientBuild") != enforcedClientBuild) throw invalid();
        int minimum = integer(body, "minimumBuild"); int latest = integer(body, "latestBuild");
        int retry = integer(body, "retryAfterSeconds"); boolean maintenance = bool(body, "maintenance");
        boolean required = bool(body, "updateRequired"); boolean available = bool(body, "updateAvailable");
        if (!(body.get("maintenanceRevision") instanceof String)) throw invalid();
        String revision = (String) body.get("maintenanceRevision");
        // The flags must match the builds: with client build 5, minimum 7 and latest 9, both
        // update flags must be true, and at build 9 both must be false. The revision is a 1 to 64
        // character token during maintenance and empty otherwise.
        if (minimum < 0 || latest < minimum || retry < 1 || retry > 86400
                || revision.length() > 64 || controls(revision)
                || (maintenance && !revision.matches("[A-Za-z0-9_-]{1,64}"))
                || (!maintenance && !revision.isEmpty())
                || required != (enforcedClientBuild < minimum)
                || available != (enforcedClientBuild < latest)) throw invalid();
        Object rawUrl = body.get("updateUrl");
        URI updateUrl = rawUrl == null ? null : trustedDownload(rawUrl);
        // A latest build of 0 may come without a link; any positive latest build needs one.
        if (latest > 0 && updateUrl == null) throw invalid();
        return new ClientServiceStatus(enforcedPlatform, enforcedClientBuild, maintenance, revision,
                retry, minimum, latest, required, available, updateUrl);
    }

    public Notice notice() {
        if (maintenance) return Notice.MAINTENANCE;
        if (updateRequired) return Notice.REQUIRED;
        if (updateAvailable) return Notice.AVAILABLE;
        return Notice.NONE;
    }

    public String noticeKey() {
        // Outside maintenance the revision is empty, so a required update with minimum 7 and
        // latest 9 gives REQUIRED::7:9.
        return notice() + ":" + maintenanceRevision + ":" + minimumBuild + ":" + latestBuild;
    }

    /**
     * Requires https, one of two fixed hosts, no user info, query or fragment, a path under
     * /downloads/, and at most 2048 characters in total.
     */
    public static URI trustedDownload(Object raw) throws IOException {
        if (!(raw instanceof String) || ((String) raw).length() > 2048) throw invalid();
        // URI.create reports bad syntax as IllegalArgumentException, which becomes the same
        // invalid error.
        try {
            URI value = URI.create((String) raw); String host = value.getHost();
            String path = value.getRawPath();
            // getPort is -1 only when no port is written, so even an explicit default port is
            // refused; the normalize comparison rejects paths that dot segments would rewrite.
            if (!"https".equalsIgnoreCase(value.getScheme()) || host == null
                    || (!"vendor.example".equalsIgnoreCase(host)
                    && !"www.vendor.example".equalsIgnoreCase(host))
                    || value.getUserInfo() != null || value.getPort() != -1 || value.getRawQuery() != null
                    || value.getRawFragment() != null || path == null
                    || !path.matches("/downloads/[A-Za-z0-9._/-]+") || !value.normalize().equals(value)) {
                throw invalid();
            }
            for (String segment : path.split("/")) if (".".equals(segment) || "..".equals(segment)) {
                throw invalid();
            }
            return value;
        } catch (IllegalArgumentException e) { throw invalid(); }
    }

    private static int integer(Map<String, Object> body, String key) throws IOException {
        try { if (!(body.get(key) instanceof Number)) throw invalid();
            return new BigDecimal(body.get(key).toString()).intValueExact(); }
        catch (ArithmeticException | NumberFormatException e) { throw invalid(); }
    }
    private static boolean bool(Map<String, Object> body, String key) throws IOException {
        // Only real Boolean values count; the string true is refused.
        if (!(body.get(key) instanceof Boolean)) throw invalid(); return (Boolean) body.get(key);
    }
    private static IOException invalid() { return new IOException("Invalid Front Support service status"); }
    private static boolean controls(String value) {
        for (int i = 0; i < value.length(); i++) if (Character.isISOControl(value.charAt(i))) return true;
        return false;
    }
}

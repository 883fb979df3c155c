package com.dratara.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dratara.app";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String PORTAL_BASE_URL = System.getProperty("dratara.portal", "https://203.0.113.10");
    public static final String CAPABILITY_ISSUER = "front-support-control-plane";
    public static final String CAPABILITY_AUDIENCE = "front-support-host";
    public static final String CAPABILITY_PUBLIC_KEYS = System.getProperty("dratara.capabilityKeys", "fs-prod-2026-09-do1=MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAER9Pok0Sk1yFCYNvYVVGxVO_CEjmocXBaBA-haAn9XNd8nCMRIZ1AKnzPJgOEiWK0mrnoLcM7SUjnGaPv45ixKA");
    public static final int VERSION_CODE = 63;
    public static final String VERSION_NAME = "1.1.3";
    public static final boolean DIRECT63_SELECTED = false;
    public static final String DIRECT63_MEDIA_ORIGIN = "";
    public static final String DIRECT63_MEDIA_ISSUER = "";
    public static final String DIRECT63_MEDIA_AUDIENCE = "";
    public static final String DIRECT63_MEDIA_KEY_ID = "";
    public static final String DIRECT63_MEDIA_PUBLIC_KEY = "";
}

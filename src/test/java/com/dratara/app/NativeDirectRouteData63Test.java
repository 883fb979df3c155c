package com.dratara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class NativeDirectRouteData63Test {
    private static final String PORTAL = "https://app.example";

    @Test
    public void keepsTheConfiguredPortalAndMediaOrigin() throws Exception {
        NativeDirectRouteData63 routes =
                NativeDirectRouteData63.checkedData(PORTAL + "/", PORTAL, PORTAL);
        assertEquals(PORTAL, routes.apiBase);
        assertEquals(PORTAL, routes.mediaOrigin);
    }

    @Test
    public void refusesWhatTheLaunchMustNotUse() {
        // The switched-off release configures no media origin.
        refused(PORTAL, "", PORTAL);
        // Plain HTTP, or an API base carrying a query.
        refused("http://app.example", PORTAL, "http://app.example");
        refused(PORTAL + "?x=1", PORTAL, PORTAL + "?x=1");
        // A media origin that is not a bare https origin on the portal's host.
        refused(PORTAL, "https://other.example", PORTAL);
        refused(PORTAL, PORTAL + ":8443", PORTAL);
        refused(PORTAL, PORTAL + "/media", PORTAL);
        refused(PORTAL, "http://app.example", PORTAL);
        // A portal client built for another service than the configured one.
        refused(PORTAL, PORTAL, "https://127.0.0.2");
        refused(PORTAL, PORTAL, null);
    }

    private static void refused(String api, String media, String assignment) {
        assertThrows(Exception.class,
                () -> NativeDirectRouteData63.checkedData(api, media, assignment));
    }
}

package com.dratara.app;

import java.lang.reflect.Field;

/**
 * A phone boot for each test: Robolectric gives every test a new Application in the same JVM,
 * while the app keeps process-wide owners fixed to the first Application it saw. They are
 * dropped here, as a new process starts without them.
 */
final class FreshProcess {
    private FreshProcess() { }

    static void start() {
        AndroidKeyStoreStandIn.install();
        // Each test's Application has new app data, so its keys (a Host identity among them) go too.
        AndroidKeyStoreStandIn.wipe();
        restart();
    }

    /** A new process of the same app (its data and keys kept): the owners the old one held go. */
    static void restart() {
        for (String owner : new String[] {"SupportCaptureBroker", "HostAssignmentProcessOwner"}) {
            try {
                Field process = Class.forName("com.dratara.app." + owner).getDeclaredField("process");
                process.setAccessible(true);
                process.set(null, null);
            } catch (ReflectiveOperationException absent) {
                throw new IllegalStateException(owner + " has no process owner field", absent);
            }
        }
    }
}

/*
 * Below API 26 the serial is always readable; 26 to 28 need platformSigned or dialerTelephony;
 * from 29 hostDeviceOwner also qualifies, and hostProfileOwner from 30.
 */
package com.dratara.app;

/** Android-version-specific policy for whether the hardware serial may be read. */
final class AndroidHardwareIdentifierPolicy {
    private AndroidHardwareIdentifierPolicy() {}

    static boolean serialReadAllowed(int sdkInt, boolean platformSigned, boolean dialerTelephony,
                                     boolean hostDeviceOwner, boolean hostProfileOwner) {
        if (sdkInt < 26) return true;
        if (sdkInt < 29) return platformSigned || dialerTelephony;
        return platformSigned || hostDeviceOwner || sdkInt >= 30 && hostProfileOwner;
    }
}

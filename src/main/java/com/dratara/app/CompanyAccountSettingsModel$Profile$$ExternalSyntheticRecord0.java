/*
 * Computes a combined hash of a boolean and four objects: a null object contributes 0, and the
 * running sum is multiplied by 31 before each next value is added.
 */
package com.dratara.app;

public final class CompanyAccountSettingsModel$Profile$$ExternalSyntheticRecord0 {
    public static int m(boolean booleanField, Object objectField, Object objectField2, Object objectField3, Object objectField4) {
        return (objectField4 != null ? objectField4.hashCode() : 0) + (((objectField3 != null ? objectField3.hashCode() : 0) + (((objectField2 != null ? objectField2.hashCode() : 0) + (((objectField != null ? objectField.hashCode() : 0) + (Boolean.hashCode(booleanField) * 31)) * 31)) * 31)) * 31);
    }
}

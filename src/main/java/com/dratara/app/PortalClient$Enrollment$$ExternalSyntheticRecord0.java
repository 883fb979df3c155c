/*
 * Declares an empty final class with no fields or methods.
 */
package com.dratara.app;

public final /* synthetic */ class PortalClient$Enrollment$$ExternalSyntheticRecord0 {
}

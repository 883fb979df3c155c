/*
 * Declares an empty final class with no fields or methods.
 */
package com.dratara.app;

public final class HostExternalCompanyMoveProtocol62$$ExternalSyntheticBackport2 {}

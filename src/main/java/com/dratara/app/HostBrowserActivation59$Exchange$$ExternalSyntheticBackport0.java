/*
 * Declares an empty final class that has no fields or methods.
 */
package com.dratara.app;

public final class HostBrowserActivation59$Exchange$$ExternalSyntheticBackport0 {}

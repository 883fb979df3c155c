/*
 * Declares an empty final class in this package with no members.
 */
package com.dratara.app;

public final class CommunicationsActivity$$ExternalSyntheticBackport0 {}

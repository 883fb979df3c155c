/*
 * Declares a public final class with an empty body and no members.
 */
package com.dratara.p2p;

public final class AndroidPowerActions$$ExternalSyntheticBackport3 {}

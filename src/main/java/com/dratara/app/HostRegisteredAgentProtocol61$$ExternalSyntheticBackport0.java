/*
 * Declares an empty final class with no members.
 */
package com.dratara.app;

public final class HostRegisteredAgentProtocol61$$ExternalSyntheticBackport0 {}

/*
 * Declares an empty final class in this package with no members.
 */
package com.dratara.p2p;

public final class NotificationDismissalModel$Scope$$ExternalSyntheticRecord0 {}

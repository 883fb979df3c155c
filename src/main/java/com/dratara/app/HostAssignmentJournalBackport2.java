/*
 * Empty public final class carrying no members or behavior.
 */
package com.dratara.app;

public final class HostAssignmentJournalBackport2 {}

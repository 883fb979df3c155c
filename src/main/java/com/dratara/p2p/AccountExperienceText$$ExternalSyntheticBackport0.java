/*
 * Declares an empty public final class with no members.
 */
package com.dratara.p2p;

public final class AccountExperienceText$$ExternalSyntheticBackport0 {
}

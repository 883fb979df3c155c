/*
 * Declares an empty final class in this package that has no members at all.
 */
package com.dratara.p2p;

public final class DirectP2pSession$$ExternalSyntheticBackport1 {
}

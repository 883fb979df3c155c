/*
 * Declares an empty public final class with no fields or methods.
 */
package com.dratara.app;

public final class BulkFolderMoveDialog$$ExternalSyntheticBackport0 {
}

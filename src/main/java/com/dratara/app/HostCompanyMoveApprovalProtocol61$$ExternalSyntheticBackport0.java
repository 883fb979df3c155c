/*
 * Declares an empty final class with no fields, methods or state.
 */
package com.dratara.app;

final public class HostCompanyMoveApprovalProtocol61$$ExternalSyntheticBackport0 {
}

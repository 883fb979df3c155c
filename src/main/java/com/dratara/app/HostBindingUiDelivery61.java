/*
 * Stateless decision helper that combines four facts that must hold with three blocking conditions
 * into one yes or no.
 */
package com.dratara.app;

final class HostBindingUiDelivery61 {
    private HostBindingUiDelivery61() {}
    /** True only when every required fact holds and no blocking condition is set. */
    static boolean mayPresent(
            boolean exactIdentity,
            boolean authenticatedAuthority,
            boolean independentCodeFeedback,
            boolean currentPresentationGeneration,
            boolean repeatedWithdrawal,
            boolean staleFault,
            boolean exactCountdownHold) {
        // For example, all facts true but staleFault true still yields false.
        return exactIdentity && authenticatedAuthority && independentCodeFeedback
                && currentPresentationGeneration && !repeatedWithdrawal
                && !staleFault && !exactCountdownHold;
    }
}

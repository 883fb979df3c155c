package com.dratara.p2p;

/** Decides whether a failed status check should be retried. */
public final class ClientStatusFailurePolicy {
    private ClientStatusFailurePolicy() { }

    /** Recheck on a transport failure or any 5xx response. */
    public static boolean shouldRecheck(int apiStatus, boolean typedApiTransportFailure) {
        // 4xx and other codes never trigger a recheck.
        return typedApiTransportFailure || (apiStatus >= 500 && apiStatus <= 599);
    }
}

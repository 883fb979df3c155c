/*
 * Adapts a Consumer of Boolean to a CommandResultListener. Each result is boxed and forwarded to
 * the consumer held in f$0, unchanged.
 */
package com.dratara.app;

import java.util.function.Consumer;

public final class AndroidP2pHost$Peer$$ExternalSyntheticLambda11 implements RemoteControlAccessibilityService.CommandResultListener {
    public final /* synthetic */ Consumer f$0;

    public /* synthetic */ AndroidP2pHost$Peer$$ExternalSyntheticLambda11(Consumer consumer) {
        this.f$0 = consumer;
    }

    @Override // com.dratara.app.RemoteControlAccessibilityService.CommandResultListener
    public final void onResult(boolean z) {
        this.f$0.accept(Boolean.valueOf(z));
    }
}

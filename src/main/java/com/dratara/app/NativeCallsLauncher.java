/*
 * Builds the Intents that open NativeCallActivity, either to show calls for a company or to place
 * an outgoing voice or video call to one account.
 */
package com.dratara.app;

import android.app.Activity;
import android.content.Intent;

import java.util.UUID;

final class NativeCallsLauncher {
    private NativeCallsLauncher() {
    }

    /**
     * Sets only the companyId extra, with no accountId or media.
     */
    static void inbox(Activity activity, String companyId) {
        activity.startActivity(new Intent(activity, NativeCallActivity.class)
                .putExtra("companyId", NativeCallPolicy.id(companyId)));
    }

    /**
     * Each launch gets a new random UUID as clientCallId, so repeated taps produce distinct call
     * identifiers. Media is sent as the string "video" or "audio".
     */
    static void outgoing(Activity activity, String companyId, String accountId, boolean video) {
        activity.startActivity(new Intent(activity, NativeCallActivity.class)
                .putExtra("companyId", NativeCallPolicy.id(companyId))
                .putExtra("accountId", NativeCallPolicy.id(accountId))
                .putExtra("media", video ? "video" : "audio")
                .putExtra("clientCallId", UUID.randomUUID().toString()));
    }
}

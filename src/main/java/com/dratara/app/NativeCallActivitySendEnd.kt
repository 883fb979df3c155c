/*
 * Posts an end action for a call and tenant through a newly built NativeCallApi.
 */
package com.dratara.app

import org.json.JSONObject

internal fun sendEndOnce(authorization: String, tenant: String, end: NativeCallPolicy.Call) {
    // Any exception is swallowed, so failures go unreported.
    try {
        NativeCallApi(BuildConfig.PORTAL_BASE_URL).request(
            authorization,
            "calls",
            true,
            JSONObject().put("companyId", tenant).put("action", "end").put("callId", end.id()),
        )
    } catch (_: Exception) {
    }
}

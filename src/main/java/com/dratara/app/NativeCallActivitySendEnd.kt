package com.dratara.app

import org.json.JSONObject

/**
 * Best-effort end request: any exception is ignored, so callers never see a failure.
 */
internal fun sendEndOnce(authorization: String, tenant: String, end: NativeCallPolicy.Call) {
    try {
        NativeCallApi("https://203.0.113.10").request(
            authorization,
            "calls",
            true,
            JSONObject().put("companyId", tenant).put("action", "end").put("callId", end.id()),
        )
    } catch (_: Exception) {
    }
}

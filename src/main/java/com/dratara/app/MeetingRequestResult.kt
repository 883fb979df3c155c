/*
 * Forwards bearer, action and optional body to the activity's api request.
 */
package com.dratara.app

import org.json.JSONObject

internal suspend fun NativeMeetingsActivity.requestResult(bearer: String, action: String, body: JSONObject?): JSONObject? = api.request(bearer, action, body)

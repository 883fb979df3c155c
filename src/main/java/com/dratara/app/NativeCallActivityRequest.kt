/*
 * Sends one api request with the current token and returns the JSON reply.
 */
package com.dratara.app

import org.json.JSONObject

internal suspend fun NativeCallActivity.requestOnce(route: String, mutate: Boolean, body: JSONObject): JSONObject =
    api.request(token, route, mutate, body)

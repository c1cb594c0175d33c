/*
 * Reads fields from the server's JSON envelope without throwing. A malformed body gives false, its
 * raw text as the message, or an empty data string.
 */
package com.welberen.callsdk.utils

import org.json.JSONObject

/**
 * 解析服务端统一响应 {"success":..., "code":..., "message":..., "data":...}
 */
object HttpParser {

    private fun parse(body: String): JSONObject? = try {
        JSONObject(body)
    } catch (e: Exception) {
        null
    }

    fun getSuccess(body: String): Boolean {
        val json = parse(body) ?: return false
        // Either spelling of the success flag counts, so Succeed set to true is enough.
        return json.optBoolean("success", false) || json.optBoolean("Succeed", false)
    }

    fun getMessage(body: String): String {
        val json = parse(body) ?: return body
        return json.optString("message", json.optString("Message", ""))
    }

    /** data 字段的文本（对象或数组原样），没有时为空串 */
    fun getData(body: String): String = parse(body)?.optString("data", "") ?: ""
}

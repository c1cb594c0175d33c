/*
 * Turns numeric server codes into ints: " 42 " gives 42, while null, blank or "E1" gives UNKNOWN.
 */
package com.welberen.callsdk.constant

object ErrorCode {
    /** 未知错误，或服务端没有给出数字错误码 */
    const val UNKNOWN = -9999

    /** 服务端错误码为数字字符串，转为 SDK 的错误码 */
    @JvmStatic
    fun convertErrorCode(serverCode: String?): Int = serverCode?.trim()?.toIntOrNull() ?: UNKNOWN
}

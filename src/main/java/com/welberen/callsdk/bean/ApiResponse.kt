package com.welberen.callsdk.bean

/**
 * 通用响应数据结构
 * @param data 业务数据
 */
data class ApiResponse<out T>(
    val success: Boolean? = null,
    val message: String? = null,
    val code: String? = null,
    val data: T? = null,
)

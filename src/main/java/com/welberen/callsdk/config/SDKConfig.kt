/*
 * Holds the login credentials, the server and optional logging; baseUrl simply returns imServer
 * for CallSDK.init.
 */
package com.welberen.callsdk.config

/**
 * SDK 初始化配置
 * @param imCid 登录账号
 * @param imCPwd 登录密码
 * @param imServer 服务器地址，即 HTTP 请求的 baseUrl
 */
data class SDKConfig(
    val imCid: String,
    val imCPwd: String,
    val imServer: String,
    val logSetting: LogConfig? = null
) {
    val baseUrl: String
        get() = imServer
}

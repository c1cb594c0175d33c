/*
 * Collects relative request paths as compile-time string constants. They fall into two groups:
 * platform calls for cloud config, agent info, login and push registration, and call-service calls
 * for display numbers, dialing out, SIP parameters, number groups and risk status.
 */
package com.welberen.callsdk.http

object ApiConstants {

    // 系统配置
    const val REQUEST_CLOUD_CONFIG = "/api/platform/public/cloudConfig"

    const val REQUEST_AGENT_GET_FULL = "/api/platform/action/agent/getFullAgent" // 获取坐席信息
    const val REQUEST_AGENT_UPDATE = "/api/platform/action/agent/update"         // 设置坐席信息
    const val REQUEST_LOGIN = "/api/platform/public/login"                       // 登录
    const val REQUEST_LOGIN_PRE = "/api/platform/public/loginPre"
    const val REQUEST_LOGIN_INFO = "/api/platform/action/loginInfo"
    const val REQUEST_REGISTER_PUSH = "/api/platform/action/apppush/register"    // 注册推送
    const val REQUEST_REMOVE_PUSH = "/api/platform/action/apppush/remove"        // 移除推送

    // CCP呼叫
    const val REQUEST_DISPLAY_NUMBER_LIST = "/api/call/web/config/number/display/cache"  // 获取显号列表
    const val REQUEST_DIAL_OUT = "/api/call/api/call/call/out"                           // 呼叫
    /**
     * Unlike the other paths, this one ends with a slash.
     */
    const val REQUEST_WEB_RTC_INFO = "/api/call/api/sip/webrtc/config/query/"            // 获取SIP参数信息
    const val REQUEST_NUMBER_GROUP_QUERY = "/api/call/web/call/action/config/number/group/v1/query"  // 号码组列表
    const val REQUEST_RISK_QUERY = "/api/call/api/risk/query"                            // 风险状态查询


}

/*
 * Plain data holder of nullable login token, agent, account, timestamp, client type and push
 * servers.
 */
package com.welberen.callsdk.bean

data class LoginInfo(
    val loginToken: String? = null,
    val agent: AgentBean? = null,
    val account: AccountBean? = null,
    val timestamp: Long? = null,
    val clientType: Int? = null,
    val pushServer: MutableList<PushServerBean>? = null,
)

/*
 * Receives agent config results from CallSDK, always posted to the main thread.
 */
package com.welberen.callsdk.listener

import com.welberen.callsdk.bean.AgentConfig

interface AgentConfigListener {
    fun onSuccess(config: AgentConfig?)
    fun onFailed(errorMsg: String?)
}

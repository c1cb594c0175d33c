/*
 * Holds optional _id, mobile and agentNumber strings, each null by default.
 */
package com.welberen.callsdk.bean

data class AgentBean(val _id: String? = null, val mobile: String? = null, val agentNumber: String? = null)

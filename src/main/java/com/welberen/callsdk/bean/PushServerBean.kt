/*
 * Holds a single url string, null when none is supplied.
 */
package com.welberen.callsdk.bean

data class PushServerBean(val url:String? = null)

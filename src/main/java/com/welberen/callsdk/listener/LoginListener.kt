/*
 * Result of the HTTP login step; CallSDK forwards failure codes unchanged.
 */
package com.welberen.callsdk.listener

interface LoginListener {
    fun onSuccess()
    fun onFailed(errorCode: Int, errorMsg: String)
}

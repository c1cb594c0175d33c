/*
 * Raw HTTP callback; CallSDK's response wrapper replaces null texts with defaults.
 */
package com.welberen.callsdk.listener

interface OnResponseListener {
    fun onSuccess(responseStr: String?)
    fun onFailed(failStr: String?)
}

/*
 * Receives paged number group results, or the server or parse message.
 */
package com.welberen.callsdk.listener

import com.welberen.callsdk.bean.NumberGroupListResponse

interface NumberGroupListListener {
    fun onSuccess(response: NumberGroupListResponse?)
    fun onFailed(errorMsg: String?)
}

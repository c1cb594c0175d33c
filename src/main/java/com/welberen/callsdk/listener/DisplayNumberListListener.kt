/*
 * Receives display number results; the list is null when data is empty.
 */
package com.welberen.callsdk.listener

import com.welberen.callsdk.bean.DisplayNumber

interface DisplayNumberListListener {
    fun onSuccess(numbers: List<DisplayNumber>?)
    fun onFailed(errorMsg: String?)
}

/*
 * Builds a device description from the Android release, manufacturer and model, separated by
 * spaces.
 */
package com.welberen.callsdk.utils

import android.os.Build

object DeviceUtils {

    /** 登录时上报的设备描述 */
    fun getLoginDevice(): String = "Android ${Build.VERSION.RELEASE} ${Build.MANUFACTURER} ${Build.MODEL}"
}

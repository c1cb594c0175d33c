/*
 * Callback contract for being told which AudioRoute is now in use.
 */
package com.welberen.callsdk.demo

/**
 * 音频路由变化监听器
 */
interface AudioRouteChangeListener {
    fun onAudioRouteChanged(route: AudioRoute)
}

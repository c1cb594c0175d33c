/*
 * Routes call audio through Android's AudioManager. Every route first sets MODE_IN_COMMUNICATION.
 * It then either stops Bluetooth SCO and sets the speakerphone, or turns the speakerphone off and
 * starts SCO. choiceAudioModel picks one of these routes from the wired and Bluetooth state each
 * time it is called.
 */
package com.welberen.callsdk.utils

import android.content.Context
import android.media.AudioManager

/**
 * 通话音频路由：扬声器、听筒、蓝牙耳机（SCO）
 */
object AudioUtils {

    private fun audioManager(context: Context): AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun changeToSpeaker(context: Context) = changeToPhone(context, true)

    fun changeToReceiver(context: Context) = changeToPhone(context, false)

    /** 不走蓝牙，在扬声器和听筒之间切换 */
    private fun changeToPhone(context: Context, speaker: Boolean) {
        val am = audioManager(context)
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.stopBluetoothSco()
        am.isBluetoothScoOn = false
        am.isSpeakerphoneOn = speaker
    }

    fun changeToHeadset(context: Context) {
        val am = audioManager(context)
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = false
        am.startBluetoothSco()
        am.isBluetoothScoOn = true
    }

    /** 按当前连接的设备选择路由：有线耳机 > 蓝牙 > 扬声器 */
    fun choiceAudioModel(context: Context) {
        when {
            // A wired headset wins even when Bluetooth is also connected, and it uses the receiver
            // route with the speaker off.
            isWiredHeadsetOn(context) -> changeToReceiver(context)
            isBluetoothA2dpOn(context) -> changeToHeadset(context)
            else -> changeToSpeaker(context)
        }
    }

    @Suppress("DEPRECATION")
    fun isWiredHeadsetOn(context: Context): Boolean = audioManager(context).isWiredHeadsetOn

    @Suppress("DEPRECATION")
    fun isBluetoothA2dpOn(context: Context): Boolean {
        val am = audioManager(context)
        // SCO being on already counts as Bluetooth, so a running SCO link keeps the headset route.
        return am.isBluetoothA2dpOn || am.isBluetoothScoOn
    }
}

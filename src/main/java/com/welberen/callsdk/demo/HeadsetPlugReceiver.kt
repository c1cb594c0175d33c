/*
 * Listens for audio-related broadcasts, switches the audio route through AudioUtils and then tells
 * the optional AudioRouteChangeListener which AudioRoute was chosen. A wired unplug, a
 * becoming-noisy event and a Bluetooth headset disconnect each select the speaker. A wired plug
 * selects the receiver, and a Bluetooth connect selects the headset route.
 */
package com.welberen.callsdk.demo

import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import com.welberen.callsdk.utils.AudioUtils
import com.welberen.callsdk.utils.Loger

/**
 * 耳机插拔 BroadcastReceiver
 * 功能：
 * - 有线耳机插拔：自动切换听筒/外放
 * - 音频输出变嘈杂时切换到外放
 * - 蓝牙耳机连接/断开：连接后切换到蓝牙，断开后自动切换到外放
 *
 * @param routeChangeListener 可选的路由变化监听器，用于同步更新UI
 */
class HeadsetPlugReceiver(
    private val context: Context,
    private val routeChangeListener: AudioRouteChangeListener? = null
) : BroadcastReceiver() {

    companion object {
        private const val TAG = "HeadsetPlugReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Intents without an action are ignored.
        val action = intent.action ?: return
        Loger.dTag(TAG, "onReceive action: $action")

        when (action) {
            // 有线耳机插拔
            AudioManager.ACTION_HEADSET_PLUG -> {
                // A missing state extra reads as 0 and is handled as an unplug; values other than
                // 0 and 1 change nothing.
                val state = intent.getIntExtra("state", 0)
                when (state) {
                    0 -> {
                        // 耳机拔出
                        Loger.dTag(TAG, "耳机拔出，切换到外放")
                        AudioUtils.changeToSpeaker(context)
                        routeChangeListener?.onAudioRouteChanged(AudioRoute.SPEAKER)
                    }
                    1 -> {
                        // 耳机插入
                        Loger.dTag(TAG, "耳机插入，切换到听筒")
                        AudioUtils.changeToReceiver(context)
                        // A plugged wired headset is reported to the listener as RECEIVER.
                        routeChangeListener?.onAudioRouteChanged(AudioRoute.RECEIVER)
                    }
                }
            }

            // 音频输出变嘈杂
            AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                Loger.dTag(TAG, "音频输出变得嘈杂，切换到外放")
                AudioUtils.changeToSpeaker(context)
                routeChangeListener?.onAudioRouteChanged(AudioRoute.SPEAKER)
            }

            // 蓝牙连接状态变化
            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                // The previous state is only logged; routing depends on the new state alone.
                val previousState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_DISCONNECTED)
                Loger.dTag(TAG, "蓝牙连接状态变化: previousState=$previousState, state=$state")
                updateBluetoothIndication(state)
            }
        }
    }

    /**
     * 更新蓝牙连接状态指示
     */
    private fun updateBluetoothIndication(bluetoothHeadsetState: Int) {
        // Intermediate connecting and disconnecting states fall to the empty branch and leave the
        // route unchanged.
        when (bluetoothHeadsetState) {
            BluetoothProfile.STATE_DISCONNECTED -> {
                Loger.dTag(TAG, "蓝牙耳机已断开，切换到外放")
                // Uses the context passed to the constructor, not the one given to onReceive.
                AudioUtils.changeToSpeaker(context)
                routeChangeListener?.onAudioRouteChanged(AudioRoute.SPEAKER)
            }
            BluetoothProfile.STATE_CONNECTED -> {
                Loger.dTag(TAG, "蓝牙耳机已连接，切换到蓝牙")
                AudioUtils.changeToHeadset(context)
                routeChangeListener?.onAudioRouteChanged(AudioRoute.BLUETOOTH)
            }
            else -> {
                // 其他状态（正在连接、正在断开）
            }
        }
    }
}

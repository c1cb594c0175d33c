package com.welberen.callsdk.demo

/**
 * 音频输出选择
 */
enum class AudioRoute {
    /**
     * Constant order sets ordinal values, so reordering changes ordinal and compareTo results.
     */
    SPEAKER,    // 扬声器
    RECEIVER,   // 听筒
    BLUETOOTH   // 蓝牙
}

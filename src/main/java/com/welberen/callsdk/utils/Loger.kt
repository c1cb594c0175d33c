/*
 * Filters log lines against the current LogConfig, prints them to logcat and can append them with
 * a timestamp to callsdk.log under logPath. The volatile config is read once per call, so a
 * concurrent setConfig never mixes two configs within one line.
 */
package com.welberen.callsdk.utils

import android.util.Log

import com.welberen.callsdk.config.LogConfig

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * SDK 日志，按 LogConfig 过滤级别，并可追加写入日志文件
 */
object Loger {

    @Volatile
    private var config = LogConfig(true, Log.VERBOSE, null, false, false)

    fun setConfig(logConfig: LogConfig) {
        config = logConfig
    }

    fun dTag(tag: String, msg: String) = log(Log.DEBUG, tag, msg)

    fun iTag(tag: String, msg: String) = log(Log.INFO, tag, msg)

    fun wTag(tag: String, msg: String) = log(Log.WARN, tag, msg)

    fun eTag(tag: String, msg: String) = log(Log.ERROR, tag, msg)

    private fun log(priority: Int, tag: String, msg: String) {
        val current = config
        // Android priorities rise with severity, so level 4 drops DEBUG (3) lines but keeps WARN
        // (5) lines.
        if (!current.enable || priority < current.level) {
            return
        }
        Log.println(priority, tag, msg)
        val logPath = current.logPath
        if (current.writeFile && !logPath.isNullOrEmpty()) {
            try {
                val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
                synchronized(this) {
                    File(logPath).mkdirs()
                    File(logPath, "callsdk.log").appendText("$time $tag: $msg\n")
                }
            } catch (e: Exception) {
                Log.e("Loger", "写日志文件失败: ${e.message}")
            }
        }
    }
}

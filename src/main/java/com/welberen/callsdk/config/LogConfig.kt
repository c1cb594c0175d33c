package com.welberen.callsdk.config

/**
 * 日志配置
 * @param enable 是否输出日志
 * @param level 最低输出级别（android.util.Log 的级别，如 4 = INFO），也作为原生层日志级别
 * @param logPath 日志文件目录，为空时不写文件
 * @param writeFile 是否写入 logPath 下的日志文件
 * @param traceFlag 原生层是否打印时间及线程信息
 */
data class LogConfig(
    val enable: Boolean,
    val level: Int,
    val logPath: String?,
    val writeFile: Boolean,
    val traceFlag: Boolean
)

/*
 * Foreground service that keeps a call running. A START_CALL intent stores the number, posts an
 * ongoing call notification, and takes audio focus, a timed partial wake lock and communication
 * audio mode. A STOP_CALL intent releases these and stops the service. The notification channel is
 * created in onCreate, before any start intent can post to it. initAudio fills audioFocusRequest
 * and wakeLock and releaseAudio clears them, so a second release finds them null and skips them.
 * onDestroy repeats the release and notification removal for a service that ends without
 * STOP_CALL.
 */
package com.welberen.callsdk.demo

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import com.welberen.callsdk.utils.Loger

/**
 * 前台服务，用于维持通话状态
 */
class CallService : Service() {

    companion object {
        private const val TAG = "CallService"
        /**
         * 10 * 60 * 1000 = 600,000 ms is passed to acquire, so a call longer than this continues
         * without the wake lock unless initAudio runs again.
         */
        private const val WAKE_LOCK_TIMEOUT = 10 * 60 * 1000L // 10分钟超时，防止永久持有
        /**
         * Callers put these action strings and the number extra on the Intent that starts the
         * service; onStartCommand ignores any other action.
         */
        const val ACTION_START_CALL = "com.welberen.callsdk.demo.action.START_CALL"
        const val ACTION_STOP_CALL = "com.welberen.callsdk.demo.action.STOP_CALL"
        const val EXTRA_PHONE_NUMBER = "extra_phone_number"
        
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "CALL_CHANNEL"
    }

    /**
     * Assigned only after acquire has succeeded, so releaseAudio never sees a lock that was
     * created but not acquired.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private val audioManager by lazy {
        getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    /**
     * Kept so the same request object can be abandoned later; only set on API 26+.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Read by buildNotification, so it must be set before startForegroundService runs; an empty
     * value selects the default notification text.
     */
    private var phoneNumber: String = ""

    override fun onCreate() {
        super.onCreate()
        Loger.dTag(TAG, "CallService onCreate")
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Loger.dTag(TAG, "CallService onStartCommand: ${intent?.action}")
        
        when (intent?.action) {
            ACTION_START_CALL -> {
                // A missing extra becomes empty. The number is stored before the notification is
                // built, because buildNotification reads it.
                phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER) ?: ""
                startForegroundService()
                initAudio()
            }
            ACTION_STOP_CALL -> {
                stopForegroundService()
            }
        }
        
        // With START_STICKY the system may recreate the service and call this with a null intent,
        // which matches neither branch, so such a restart sets up no notification or audio.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        Loger.dTag(TAG, "CallService onDestroy")
        // Covers a destroy without STOP_CALL; after STOP_CALL this call finds both fields null and
        // only resets the mode and, before API 26, abandons focus again.
        releaseAudio()
        // 确保通知被移除
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * 创建通知渠道（Android 8.0+）
     * 
     * 通知渠道用于控制通知的行为和显示方式
     * 必须先创建渠道，才能在 Android 8.0+ 上显示通知
     */
    private fun createNotificationChannel() {
        // Channels exist only from API 26, so older versions create none and show the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 创建通知渠道
            // IMPORTANCE_DEFAULT: 默认优先级，会在状态栏显示
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.callsdk_notification_channel_name),
                android.app.NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = getString(R.string.callsdk_notification_channel_description)
                setShowBadge(false) // 不显示角标
                enableLights(false) // 不闪烁灯光
                enableVibration(false) // 不振动
            }
            
            val notificationManager = getSystemService(android.app.NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
            Loger.dTag(TAG, "Notification channel created: $CHANNEL_ID")
        }
    }

    /**
     * 启动前台服务
     * 
     * 前台服务必须显示通知，这是 Android 系统的强制要求
     * 通知会显示在状态栏，用户可以看到应用正在运行
     */
    private fun startForegroundService() {
        // Errors are only logged, and onStartCommand still goes on to initAudio even if
        // startForeground failed.
        try {
            val notification = buildNotification()
            
            // 启动前台服务；Android 7.1 及以下同样用 startForeground，stopForeground 才能移除通知
            startForeground(NOTIFICATION_ID, notification)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Loger.dTag(TAG, "Foreground service started with notification (API >= 26)")
            } else {
                Loger.dTag(TAG, "Foreground service started with notification (API < 26)")
            }
            
            // 验证通知是否已显示
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            // The loop below only logs whether the call notification is listed and changes
            // nothing.
            val activeNotifications = notificationManager.activeNotifications
            Loger.dTag(TAG, "Active notifications count: ${activeNotifications.size}")
            activeNotifications.forEach { notification ->
                if (notification.id == NOTIFICATION_ID) {
                    Loger.dTag(TAG, "Our notification is active: ${notification.notification}")
                }
            }
        } catch (e: Exception) {
            Loger.eTag(TAG, "Failed to start foreground service: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 构建通知
     * 
     * 通知必须显示，以便：
     * 1. 用户知道应用正在运行
     * 2. 用户可以点击通知返回应用
     * 3. 满足 Android 系统对前台服务的要求
     */
    private fun buildNotification(): Notification {
        // 创建点击通知后的意图，返回到CallActivity
        val intent = Intent(this, CallActivity::class.java).apply {
            // NEW_TASK lets the service context start an activity; CLEAR_TOP closes any activities
            // above an existing CallActivity in its task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means a later build reuses and updates the same
        // PendingIntent; an explicit mutability flag is required from API 31.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 构建通知内容
        val notificationTitle = getString(R.string.callsdk_notification_title)
        // For example, a stored number is formatted into content_text, and an empty one falls back
        // to content_text_default.
        val notificationText = if (phoneNumber.isNotEmpty()) {
            getString(R.string.callsdk_notification_content_text, phoneNumber)
        } else {
            getString(R.string.callsdk_notification_content_text_default)
        }
        
        // 创建通知
        // setOngoing(true) 确保通知不会被用户左滑删除，除非服务手动停止
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(notificationTitle) // 通知标题
            .setContentText(notificationText) // 通知内容
            .setSmallIcon(android.R.drawable.ic_menu_call) // 小图标（状态栏显示）
            .setContentIntent(pendingIntent) // 点击通知时的意图
            .setOngoing(true) // 设置为持续通知，不允许用户左滑删除
            .setPriority(NotificationCompat.PRIORITY_DEFAULT) // 默认优先级
            .setCategory(NotificationCompat.CATEGORY_CALL) // 设置为通话类别
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // 设置为公开可见
            .setAutoCancel(false) // 点击通知后不自动取消
            .build()
        
        Loger.dTag(TAG, "Notification built: title=$notificationTitle, text=$notificationText")
        return notification
    }

    /**
     * 初始化音频
     */
    private fun initAudio() {
        // A repeated start first releases the focus and wake lock that the earlier one took.
        releaseAudio()
        // A single try covers every step, so an exception skips all later steps. A denied focus
        // result, by contrast, is only logged and setup continues.
        try {
            // 请求音频焦点
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                
                // AUDIOFOCUS_GAIN asks for focus with no end time. With delayed gain turned off,
                // the request is either granted or refused at once.
                audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener { focusChange ->
                        handleAudioFocusChange(focusChange)
                    }
                    .build()
                
                val result = audioManager.requestAudioFocus(audioFocusRequest!!)
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Loger.dTag(TAG, "Audio focus granted")
                } else {
                    Loger.wTag(TAG, "Audio focus request failed: $result")
                }
            } else {
                // Before API 26 there is no request object. The null listener means focus changes
                // are not passed to handleAudioFocusChange on this path.
                @Suppress("DEPRECATION")
                val result = audioManager.requestAudioFocus(
                    null,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN
                )
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Loger.dTag(TAG, "Audio focus granted (legacy)")
                } else {
                    Loger.wTag(TAG, "Audio focus request failed (legacy): $result")
                }
            }

            // 持有WakeLock防止设备休眠
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off.
            val wakeLockInstance = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "CallSDK:CallWakeLock"
            )
            wakeLockInstance.acquire(WAKE_LOCK_TIMEOUT)
            wakeLock = wakeLockInstance
            Loger.dTag(TAG, "WakeLock acquired")

            // 设置音频模式为通话模式
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            Loger.dTag(TAG, "Audio initialized")
        } catch (e: Exception) {
            Loger.eTag(TAG, "Failed to initialize audio: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 处理音频焦点变化
     */
    private fun handleAudioFocusChange(focusChange: Int) {
        // Only logs, and no focus change pauses or ends the call; other values such as
        // LOSS_TRANSIENT_CAN_DUCK are ignored.
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                Loger.dTag(TAG, "Audio focus gained")
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                Loger.wTag(TAG, "Audio focus lost permanently")
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Loger.wTag(TAG, "Audio focus lost temporarily")
            }
        }
    }

    /**
     * 释放音频资源
     */
    private fun releaseAudio() {
        try {
            // 释放音频焦点
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Cleared after abandoning, so a repeated release does not abandon the same
                // request twice.
                audioFocusRequest?.let {
                    audioManager.abandonAudioFocusRequest(it)
                    audioFocusRequest = null
                }
            } else {
                // The legacy path has no stored handle and passes null, matching the null listener
                // used when focus was requested.
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(null)
            }
            Loger.dTag(TAG, "Audio focus abandoned")
            // Mode returns to normal even if no call was set up, for example in the release that
            // initAudio runs first.
            audioManager.mode = AudioManager.MODE_NORMAL

            // 释放WakeLock
            wakeLock?.let {
                // A lock taken with a timeout may already have released itself; the isHeld check
                // skips release in that case.
                if (it.isHeld) {
                    it.release()
                    Loger.dTag(TAG, "WakeLock released")
                }
                wakeLock = null
            }
        } catch (e: Exception) {
            Loger.eTag(TAG, "Failed to release audio: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 停止前台服务
     */
    private fun stopForegroundService() {
        // Audio is released before the notification is removed and the service stops; onDestroy
        // then runs the same cleanup once more.
        releaseAudio()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}

/*
 * Runs the screen for an outgoing call placed through CallSDK. onCreate reads the number from the
 * intent, binds the views, and registers a receiver for wired-headset, Bluetooth-headset and
 * becoming-noisy broadcasts. It then takes a partial wake lock, keeps the screen on, starts
 * CallService and calls CallSDK.makeCall with a CallStateListener. Listener callbacks drive the
 * UI: on answer, the speaker button is synced to the current audio route and the chronometer
 * starts; on release or failure, the loudspeaker is turned off if on, the timer stops and the
 * activity finishes. A Bluetooth headset proxy arrives asynchronously and, once BLUETOOTH_CONNECT
 * is granted, routes audio to a connected headset. onDestroy undoes the service, receiver, proxy,
 * wake lock and screen flag.
 */
package com.welberen.callsdk.demo

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.welberen.callsdk.CallSDK
import com.welberen.callsdk.bean.SipParams
import com.welberen.callsdk.listener.CallStateListener
import com.welberen.callsdk.utils.AudioUtils

import org.json.JSONObject

class CallActivity : BaseActivity() {

    private var mSipParams: SipParams? = null

    private lateinit var mActivityMain: RelativeLayout
    private lateinit var mTvPhone: TextView
    private lateinit var mTvCallDurtionPhone: TextView
    private lateinit var mIbtnHangUpAm: ImageButton
    private lateinit var mTvMuteAm: TextView
    private lateinit var mTvDailAm: TextView
    private lateinit var mTvSpeakerAm: TextView
    private lateinit var mLlDailLayout: LinearLayout
    private lateinit var mTvHiddenDail: TextView
    private lateinit var mLlOptionAm: LinearLayout
    private lateinit var mChronometer: android.widget.Chronometer

    private var mHeadsetPlugReceiver: HeadsetPlugReceiver? = null
    /**
     * Filled by resolveIntent before bindViews reads it. An empty string means no number was
     * passed, and it is still passed as-is to makeCall and CallService.
     */
    private var phoneNumber: String = ""

    // 标记是否手动切换过扬声器
    private var hasChangedSpeaker: Boolean = false

    /**
     * Key order for the keypad; showDailView lays them out three per row, giving rows 1-2-3,
     * 4-5-6, 7-8-9 and *-0-#.
     */
    private val dailNumber = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#")

    // 蓝牙相关
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Set asynchronously by the profile ServiceListener, and cleared on service disconnect or in
     * releaseBluetoothProfile.
     */
    private var bluetoothHeadset: BluetoothHeadset? = null

    // PowerManager WakeLock
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * One listener is shared by the five control views that bindViews wires up, and it dispatches
     * on the clicked view's id.
     */
    private val itemOnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                // finish leads to onDestroy, which stops CallService and releases the receiver,
                // the Bluetooth proxy and the wake lock.
                R.id.ibtn_hang_up_am -> {
                    CallSDK.hangupCall()
                    finish()
                }
                R.id.tv_mute_am -> {
                    // The toggle reads the mute state from CallSDK rather than a local flag, so
                    // repeated taps follow the SDK's actual state; muted shows the enabled icon
                    // with white text.
                    if (CallSDK.getMuteStatus()) {
                        CallSDK.openMute(false)
                        setMuteTopDrawable(R.drawable.callsdk_mute_unenable)
                        mTvMuteAm.setTextColor(ContextCompat.getColor(this@CallActivity, R.color.callsdk_color_e6e6e6))
                    } else {
                        CallSDK.openMute(true)
                        setMuteTopDrawable(R.drawable.callsdk_mute_enable)
                        mTvMuteAm.setTextColor(ContextCompat.getColor(this@CallActivity, R.color.callsdk_white))
                    }
                }
                R.id.tv_dail_am -> {
                    showDailView()
                }
                R.id.tv_speaker_am -> {
                    // Posting defers the switch to a later pass of the main looper instead of
                    // running it inside the click dispatch; switchSpeaker toggles relative to
                    // CallSDK's current loudspeaker state.
                    mTvCallDurtionPhone.post(Runnable {
                        hasChangedSpeaker = true
                        switchSpeaker()
                    })
                }
                // Only visibility changes, so the key rows stay attached and showDailView's
                // child-count guard stops them from being built twice.
                R.id.tv_hidden_dail -> {
                    mLlDailLayout.setVisibility(View.GONE)
                    mTvHiddenDail.setVisibility(View.GONE)
                    mLlOptionAm.setVisibility(View.VISIBLE)
                }
            }
        }
    }

    /**
     * Each key view carries its character as its tag. The local phoneNumber shadows the field, so
     * the field keeps the dialled number while the display grows, e.g. 10086 then 10086 followed
     * by 1.
     */
    private val dialOnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            (view.getTag() as? String)?.let { num ->
                val phoneNumber = mTvPhone.text.toString().trim()
                mTvPhone.setText(phoneNumber + num)
                sendDtmf(num)
            }
        }
    }

    /**
     * Order matters: resolveIntent must run before bindViews, which reads phoneNumber. The
     * receiver and Bluetooth setup come after bindViews because their callbacks update
     * mTvSpeakerAm.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.callsdk_activity_call)
        resolveIntent()
        bindViews()
        initHeadsetPlugReceiver()

        // 申请 WakeLock
        val powerManager = getSystemService(android.content.Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running while the screen is off. It is acquired
        // without a timeout, so it is held until the release in onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MicrophoneApp:WakeLock")
        wakeLock?.acquire()

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 启动 CallService 前台服务
        startCallService()

        // 构建用户自定义数据
        val userData = JSONObject()
        userData.put("test", "test user data")

        // The listener's callbacks change views and call finish; on answer they also reset the
        // chronometer.
        CallSDK.makeCall(phoneNumber, userData, object : CallStateListener {

            override fun onIncomingCall(callId: String) {
                // 来电（被叫场景），但这里是呼出，可不处理
                super.onIncomingCall(callId)
            }

            override fun onDisconnected() {
                super.onDisconnected()
                Log.d(TAG, "onDisconnected")
            }

            override fun onConnected() {
                super.onConnected()
                Log.d(TAG, "onConnected")

            }

            // The route is read before AudioUtils.choiceAudioModel runs, so the speaker UI
            // reflects the route detected at the moment of answering.
            override fun onCallAnswered(callId: String) {
                super.onCallAnswered(callId)
                Log.d(TAG, "onCallAnswered: " + callId)
                val audioRoute = getCurrentAudioRoute()
                AudioUtils.choiceAudioModel(this@CallActivity);
                // 同步扬声器 UI 状态
                updateSpeakerUI(audioRoute)
                // The status text gives way to the chronometer. Setting base to the current
                // elapsedRealtime makes it count from 00:00.
                mTvCallDurtionPhone.visibility = View.GONE
                mChronometer.visibility = View.VISIBLE
                mChronometer.base = android.os.SystemClock.elapsedRealtime()//计时器清零
                mChronometer.start()//开始计时
            }

            override fun onCallProceeding(callId: String) {
                super.onCallProceeding(callId)
                Log.d(TAG, "onCallProceeding: " + callId)

            }

            // A hangupType of 0 is logged as a caller hang-up, and any other value as a callee
            // hang-up; the cleanup is the same for both.
            override fun onCallReleased(hangupType: Int, callId: String) {
                super.onCallReleased(hangupType, callId)
                Log.d(TAG, if (hangupType == 0) "主叫挂断 onCallReleased: " + callId else "被叫挂断  onCallReleased: " + callId)
                // switchSpeaker with no argument toggles, so calling it only when the loudspeaker
                // is on always turns it off.
                if (getSpeakerStatus()) {
                    switchSpeaker()
                }
                // stopTimeCountDown only acts if the chronometer was made visible, which happens
                // only after onCallAnswered.
                stopTimeCountDown()
                finish()
            }

            override fun onCallFailed(callId: String, errorCode: Int, errorMsg: String) {
                super.onCallFailed(callId, errorCode, errorMsg)
                Log.d(TAG, "onCallFailed: callId=$callId, errorCode=$errorCode, errorMsg=$errorMsg")
                // errorMsg from the SDK is shown to the user as-is, before the same cleanup that
                // follows a release.
                Toast.makeText(this@CallActivity, errorMsg, Toast.LENGTH_LONG).show()
                if (getSpeakerStatus()) {
                    switchSpeaker()
                }
                stopTimeCountDown()
                finish()
            }

            override fun onCallAlerting(callId: String) {
                Log.d(TAG, "onCallAlerting: " + callId)
                super.onCallAlerting(callId)
                // The status line switches to the calling text while the far end rings; the
                // chronometer stays hidden until answer.
                mTvCallDurtionPhone.setText(R.string.callsdk_use_calling)
            }

            override fun onDtmfReceived(callId: String, dtmf: Char) {
                super.onDtmfReceived(callId, dtmf)
                Log.d(TAG, "onDtmfReceived: " + callId + ", dtmf: " + dtmf)
            }


        })
    }

    private fun resolveIntent() {
        // A missing extra becomes an empty string, so phoneNumber is never null.
        phoneNumber = intent.getStringExtra("phoneNumber") ?: ""
    }

    private fun bindViews() {
        mActivityMain = findViewById<RelativeLayout>(R.id.activity_main)
        mTvPhone = findViewById<TextView>(R.id.tv_contact_phone)
        mTvCallDurtionPhone = findViewById<TextView>(R.id.tv_call_durtion_phone)
        mIbtnHangUpAm = findViewById<ImageButton>(R.id.ibtn_hang_up_am)
        mTvMuteAm = findViewById<TextView>(R.id.tv_mute_am)
        mTvDailAm = findViewById<TextView>(R.id.tv_dail_am)
        mTvSpeakerAm = findViewById<TextView>(R.id.tv_speaker_am)
        mLlDailLayout = findViewById<LinearLayout>(R.id.ll_dail_layout)
        mTvHiddenDail = findViewById<TextView>(R.id.tv_hidden_dail)
        mLlOptionAm = findViewById<LinearLayout>(R.id.ll_option_am)
        mChronometer = findViewById<android.widget.Chronometer>(R.id.chronometer_am)

        mIbtnHangUpAm.setOnClickListener(itemOnClickListener)
        mTvMuteAm.setOnClickListener(itemOnClickListener)
        mTvDailAm.setOnClickListener(itemOnClickListener)
        mTvSpeakerAm.setOnClickListener(itemOnClickListener)
        mTvHiddenDail.setOnClickListener(itemOnClickListener)

        if (phoneNumber.length > 0) { //拨号
            // With a dialled number the display starts with it, and keypad presses append to this
            // text.
            mTvPhone.setText(phoneNumber)
        } else { //来电
            mSipParams?.let {
                mTvPhone.setText(it.phoneNum ?: "")
            }
        }
    }

    override fun onDestroy() {
        // Teardown runs every cleanup step: CallService, broadcast receiver, Bluetooth proxy, wake
        // lock and keep-screen-on flag.
        super.onDestroy()
        // 停止 CallService
        stopCallService()
        unregisterHeadsetPlugReceiver()
        // 释放藍牙 Profile
        releaseBluetoothProfile()
        // 释放 wakeLock
        wakeLock?.release()
        // 清除屏幕常亮 FLAG
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun releaseBluetoothProfile() {
        // The proxy is closed through the same adapter that opened it. Failures are only logged,
        // and the field is cleared either way, so a second call does nothing.
        bluetoothHeadset?.let {
            try {
                bluetoothAdapter?.closeProfileProxy(BluetoothProfile.HEADSET, it)
                Log.d(TAG, "BluetoothHeadset profile released")
            } catch (e: Exception) {
                Log.e(TAG, "释放蓝牙 Profile 失败: ${e.message}")
            }
            bluetoothHeadset = null
        }
    }




    private fun initHeadsetPlugReceiver() {
        // Broadcasts about wired or Bluetooth headsets and noisy audio reach this listener as an
        // AudioRoute. This only refreshes the speaker button; the audio itself is not switched
        // here.
        mHeadsetPlugReceiver = HeadsetPlugReceiver(this, object : AudioRouteChangeListener {
            override fun onAudioRouteChanged(route: AudioRoute) {
                updateSpeakerUI(route)
            }
        })
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_HEADSET_PLUG)
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        }
        // This registration is paired with unregisterHeadsetPlugReceiver in onDestroy.
        registerReceiver(mHeadsetPlugReceiver, intentFilter)
        Log.d(TAG, "HeadsetPlugReceiver registered")
        // 初始化藍牙 Profile
        initBluetoothProfile()
    }

    private fun getCurrentAudioRoute(): AudioRoute {

        // The checks run in order, so a wired headset wins. For example, wired plugged in plus
        // Bluetooth A2DP on gives RECEIVER, A2DP alone gives BLUETOOTH, and neither gives SPEAKER.
        val audioRoute = when {
            AudioUtils.isWiredHeadsetOn(this) -> AudioRoute.RECEIVER // 有线耳机优先级高于蓝牙
            AudioUtils.isBluetoothA2dpOn(this) -> AudioRoute.BLUETOOTH
            else -> AudioRoute.SPEAKER
        }
        return audioRoute
    }
    private fun updateSpeakerUI(audioRoute: AudioRoute) {

        // Only SPEAKER shows the enabled icon with white text; RECEIVER and BLUETOOTH both show
        // the dimmed style. This method changes UI only, never audio.
        when (audioRoute) {
            AudioRoute.SPEAKER -> {
                // 没有耳机 → 扬声器可手动控制
                setSpeakerTopDrawable(R.drawable.callsdk_speaker_enable)
                mTvSpeakerAm.setTextColor(
                    ContextCompat.getColor(this, R.color.callsdk_white)
                )
            }
            AudioRoute.RECEIVER -> {
                setSpeakerTopDrawable(R.drawable.callsdk_speaker_unenable)
                mTvSpeakerAm.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.callsdk_color_e6e6e6
                    )
                )
            }
            AudioRoute.BLUETOOTH -> {
                setSpeakerTopDrawable(R.drawable.callsdk_speaker_unenable)
                mTvSpeakerAm.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.callsdk_color_e6e6e6
                    )
                )
            }
        }

        Log.d(TAG, "扬声器UI已更新: $audioRoute")
    }


    companion object {
        private const val TAG = "CallActivity1111"

        /**
         * Matched in onRequestPermissionsResult to recognise the BLUETOOTH_CONNECT request.
         */
        private const val REQUEST_CODE_BLUETOOTH_CONNECT = 1001

        /**
         * Builds one keypad row; showDailView creates a new one before every third key.
         */
        fun getLinearLayout(activity: Activity): LinearLayout {
            val linearLayout = LinearLayout(activity)
            linearLayout.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            linearLayout.orientation = LinearLayout.HORIZONTAL
            return linearLayout
        }
    }

    private fun unregisterHeadsetPlugReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Here that is logged, and the field is nulled so later calls skip.
        mHeadsetPlugReceiver?.let {
            try {
                unregisterReceiver(it)
                Log.d(TAG, "HeadsetPlugReceiver unregistered")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to unregister HeadsetPlugReceiver: ${e.message}")
            }
            mHeadsetPlugReceiver = null
        }
    }

    /**
     * 启动 CallService 前台服务
     */
    private fun startCallService() {
        // The action and the number extra are delivered to CallService's start handling.
        val intent = Intent(this, CallService::class.java).apply {
            action = "com.welberen.callsdk.demo.action.START_CALL"
            putExtra("extra_phone_number", phoneNumber)
        }
        // From API 26, startForegroundService is used so the service may run from the foreground
        // while the call lasts; that API requires the service to call startForeground soon after
        // it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
        Log.d(TAG, "CallService started")
    }

    /**
     * 停止 CallService
     */
    private fun stopCallService() {
        // stopService stops the CallService component whether or not the service itself looks at
        // the action.
        val intent = Intent(this, CallService::class.java).apply {
            action = "com.welberen.callsdk.demo.action.STOP_CALL"
        }
        stopService(intent)
        Log.d(TAG, "CallService stopped")
    }

    private fun setSpeakerTopDrawable(resId: Int) {
        // setCompoundDrawables uses the drawable's own bounds, so they are set to its minimum size
        // first; a null drawable clears the top icon.
        val topDrawable = ContextCompat.getDrawable(this, resId)
        topDrawable?.setBounds(0, 0, topDrawable.minimumWidth, topDrawable.minimumHeight)
        mTvSpeakerAm.setCompoundDrawables(null, topDrawable, null, null)
    }

    internal fun setMuteTopDrawable(resId: Int) {
        val topDrawable = ContextCompat.getDrawable(this, resId)
        topDrawable?.setBounds(0, 0, topDrawable.minimumWidth, topDrawable.minimumHeight)
        mTvMuteAm.setCompoundDrawables(null, topDrawable, null, null)
    }

    private fun stopTimeCountDown() {
        // The chronometer becomes visible only once the call is answered, so before that there is
        // nothing to stop.
        if (mChronometer.getVisibility() == View.VISIBLE) {
            mChronometer.stop()
        }
    }

    /**
     * 方法功能描述：显示键盘
     */
    internal fun showDailView() {
        mLlDailLayout.setVisibility(View.VISIBLE)
        mTvHiddenDail.setVisibility(View.VISIBLE)
        mLlOptionAm.setVisibility(View.GONE)
        // The first call adds four rows, so later calls see more than two children and only toggle
        // visibility; this assumes the layout starts with at most two children.
        if (mLlDailLayout.getChildCount() > 2) return // 去掉重复
        var linearLayout: LinearLayout? = null
        // Example: i = 0, 3, 6 and 9 each start a new row, so twelve keys fill four rows of three.
        for (i in 0..dailNumber.size - 1) {
            if (i % 3 == 0) {
                linearLayout = getLinearLayout(this)
                mLlDailLayout.addView(linearLayout)
            }
            val text = getItemView(dailNumber[i])
            linearLayout?.addView(text)
        }
    }

    /**
     * Sizes scale with screen width. For 1080 px wide: each key is 216×216 px, side margins are 36
     * px, the top margin is 21 px (integer division), and the text size is 27 sp.
     */
    private fun getItemView(text: String): TextView {
        val tv = TextView(this)
        val wd = getDisplay(this).widthPixels
        val layoutParams = LinearLayout.LayoutParams(wd / 5, wd / 5)
        layoutParams.setMargins(wd / 30, wd / 50, wd / 30, 0)
        tv.layoutParams = layoutParams
        tv.gravity = Gravity.CENTER
        tv.textSize = (wd / 40).toFloat()
        tv.text = text
        tv.setBackgroundResource(R.drawable.callsdk_bg_circle_white)
        tv.setTextColor(ContextCompat.getColor(this, R.color.callsdk_maincolor))
        // The tag is what dialOnClickListener reads back to append and send the key.
        tv.tag = text
        tv.setOnClickListener(dialOnClickListener)
        return tv
    }

    /**
     * 方法功能描述：获取屏幕宽高
     */
    fun getDisplay(act: Activity): DisplayMetrics {
        // Fills a fresh DisplayMetrics from the window's default display; getItemView uses only
        // widthPixels.
        val wm = act.windowManager
        val dm = DisplayMetrics()
        wm.defaultDisplay.getMetrics(dm)
        return dm
    }

    private fun sendDtmf(content: String) {
        // Only the first character is sent. Keys are single characters, so nothing is lost, but an
        // empty string would throw.
        CallSDK.sendDTMF(content[0].toString())
    }

    /**
     * 获取扬声器状态
     * @return Boolean
     */
    @Synchronized
    fun getSpeakerStatus(): Boolean {
        // The state comes from CallSDK each time, not from a cached flag, so the UI and the
        // toggles follow the SDK.
        return CallSDK.isLoudSpeakerOn()
    }

    /**
     * 切换到听筒或者扬声器
     */
    @Synchronized
    fun switchSpeaker() {
        // The read and the write happen inside one monitor on the activity, so they do not
        // interleave with other synchronized speaker calls.
        switchSpeaker(!getSpeakerStatus())
    }

    /**
     * 打开或关闭扬声器，并更新扬声器 UI。
     *
     * @param speakerOn      是否开启扬声器
     */
    @Synchronized
    fun switchSpeaker(speakerOn: Boolean) {
        Log.d(TAG, "switchSpeaker speaker: $speakerOn")
        // The SDK is switched first, and then the speaker icon and text colour are set to match
        // the requested state.
        CallSDK.openLoudSpeaker(speakerOn)
        if (!speakerOn) {
            setSpeakerTopDrawable(R.drawable.callsdk_speaker_unenable)
            mTvSpeakerAm.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.callsdk_color_e6e6e6
                )
            )
        } else {
            setSpeakerTopDrawable(R.drawable.callsdk_speaker_enable)
            mTvSpeakerAm.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.callsdk_white
                )
            )
        }
    }

    /**
     * 初始化藍牙 BluetoothProfile
     */
    private fun initBluetoothProfile() {
        try {
            // getDefaultAdapter returns null on devices without Bluetooth, and the safe call then
            // skips proxy setup. getProfileProxy answers asynchronously through the listener
            // below.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            bluetoothAdapter?.getProfileProxy(this, object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    // Only the HEADSET profile was requested, so only that profile is stored and
                    // cast.
                    if (profile == BluetoothProfile.HEADSET) {
                        bluetoothHeadset = proxy as BluetoothHeadset
                        Log.d(TAG, "BluetoothHeadset profile connected")
                        // 检查当前是否有藍牙设备连接
                        if (hasBluetoothConnectPermission()) {
                            checkBluetoothDevices()
                        } else {
                            Log.w(TAG, "缺少 BLUETOOTH_CONNECT 权限，无法检查蓝牙设备")
                            requestBluetoothConnectPermission()
                        }
                    }
                }

                override fun onServiceDisconnected(profile: Int) {
                    if (profile == BluetoothProfile.HEADSET) {
                        Log.d(TAG, "BluetoothHeadset profile disconnected")
                        // After this the field is null, so releaseBluetoothProfile has nothing to
                        // close.
                        bluetoothHeadset = null
                    }
                }
            }, BluetoothProfile.HEADSET)
        } catch (e: Exception) {
            Log.e(TAG, "初始化蓝牙 Profile 失败: ${e.message}")
        }
    }

    /**
     * 检查当前是否有藍牙设备连接
     */
    private fun checkBluetoothDevices() {
        try {
            // Reading connectedDevices can throw SecurityException without BLUETOOTH_CONNECT,
            // which the first catch handles. A null proxy or an empty list changes nothing.
            val connectedDevices = bluetoothHeadset?.connectedDevices
            if (!connectedDevices.isNullOrEmpty()) {
                Log.d(TAG, "蓝牙耳机已连接，设备数量: ${connectedDevices.size}")
                // 蓝牙耳机已连接，走蓝牙路由
                AudioUtils.changeToHeadset(this)
                // 更新扬声器 UI
                runOnUiThread {
                    updateSpeakerUI(AudioRoute.BLUETOOTH)
                }
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "检查蓝牙设备失败，缺少权限: ${e.message}")

        } catch (e: Exception) {
            Log.e(TAG, "检查蓝牙设备失败: ${e.message}")
        }
    }

    /**
     * 检查是否有 BLUETOOTH_CONNECT 权限
     */
    private fun hasBluetoothConnectPermission(): Boolean {
        // Below API 31, BLUETOOTH_CONNECT is not a runtime permission, so the check is treated as
        // granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * 请求 BLUETOOTH_CONNECT 权限
     */
    private fun requestBluetoothConnectPermission() {
        // Below API 31, nothing is requested, which matches hasBluetoothConnectPermission always
        // returning true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                REQUEST_CODE_BLUETOOTH_CONNECT
            )
        }
    }

    /**
     * 处理权限请求结果
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_BLUETOOTH_CONNECT) {
            // Only one permission was requested, so the first result decides; an empty result
            // array, such as from a cancelled request, counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "BLUETOOTH_CONNECT 权限已授予")
                // 权限已授予，重新检查蓝牙设备
                checkBluetoothDevices()
            } else {
                Log.w(TAG, "BLUETOOTH_CONNECT 权限被拒绝")
            }
        }
    }
}

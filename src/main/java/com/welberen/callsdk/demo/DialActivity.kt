/*
 * Dial screen that builds a phone number from an on-screen keypad and opens CallActivity with it.
 * onCreate sets up the views, toolbar and key listeners, then fills the field from
 * EXTRA_PHONE_NUMBER. queryAgentConfig runs in onCreate and again on every onResume; its async
 * result caches agentConfig, sets showSettingsMenu and rebuilds the menu so the settings item can
 * appear. Pressing call goes through makeAppCall, which checks the record-audio permission. If the
 * permission is missing, the number waits in pendingPhoneNumber until onRequestPermissionsResult
 * either dials it or drops it.
 */
package com.welberen.callsdk.demo

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.welberen.callsdk.CallSDK
import com.welberen.callsdk.bean.AgentConfig
import com.welberen.callsdk.listener.AgentConfigListener
import com.welberen.callsdk.utils.Loger
import com.welberen.callsdk.utils.PermissionHelper
import android.content.Intent
import java.lang.reflect.Method

/**
 * 拨号界面
 * 功能：输入电话号码，拨打电话
 */
class DialActivity : BaseActivity() {

    /**
     * EXTRA_PHONE_NUMBER is read in onCreate to prefill the field, and PERMISSION_REQUEST_CODE
     * links the record-audio request to its result in onRequestPermissionsResult.
     */
    companion object {
        /** 号码参数，用于外部传入 */
        const val EXTRA_PHONE_NUMBER = "extra_phone_number"
        private const val PERMISSION_REQUEST_CODE = 1001
    }

    /**
     * Assigned in initViews, which onCreate calls before bindEvents and the prefill, so every
     * later use sees it initialised.
     */
    private lateinit var etPhoneNumber: EditText

    /** 待拨打的电话号码，用于权限回调后自动拨打 */
    private var pendingPhoneNumber: String? = null

    /** 缓存的坐席配置 */
    private var agentConfig: AgentConfig? = null

    /** 是否显示设置菜单 */
    private var showSettingsMenu = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.callsdk_activity_dial)

        // Order matters: initViews must set etPhoneNumber before bindEvents and the prefill touch
        // it, and setupToolbar installs the action bar whose menu invalidateOptionsMenu later
        // rebuilds.
        initViews()
        setupToolbar()
        bindEvents()
        // Because onResume also queries, a fresh start sends two agent-config requests.
        queryAgentConfig()

        // 使用外部传入的号码
        intent.getStringExtra(EXTRA_PHONE_NUMBER)?.let {
            etPhoneNumber.setText(it)
            // Moves the cursor past the last character, so for "10086" the selection is 5 and
            // keypad deletes start from the end.
            etPhoneNumber.setSelection(it.length)
        }
    }

    /**
     * 设置 Toolbar
     */
    private fun setupToolbar() {
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // 设置导航返回按钮点击事件
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu stays empty until handleAgentConfig sets showSettingsMenu; returning true lets
        // the menu show once invalidateOptionsMenu calls this method again.
        if (showSettingsMenu) {
            menuInflater.inflate(R.menu.menu_dial_settings, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_settings -> {
                openSettingsPage()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // 每次进入拨号界面时查询最新的坐席配置
        queryAgentConfig()
    }

    /**
     * 查询坐席配置
     * 仅在 LoginInfo 中存在 agentId 时查询
     */
    private fun queryAgentConfig() {
        // The agentId only decides whether to query, since the request takes no id; a null login
        // info or agent also skips it.
        val agentId = CallSDK.getLoginInfo()?.agent?._id
        if (agentId.isNullOrEmpty()) {
            Loger.wTag("DialActivity", "无法获取 agentId，跳过查询坐席配置")
            return
        }

        CallSDK.getAgentConfig(object : AgentConfigListener {
            override fun onSuccess(config: AgentConfig?) {
                // A success callback with a null config is ignored, so the previous cache and menu
                // state stay as they were.
                config?.let {
                    Loger.dTag("DialActivity", "查询坐席配置成功")
                    handleAgentConfig(it)
                }
            }

            // Failures are only logged; agentConfig and the menu keep their last values.
            override fun onFailed(errorMsg: String?) {
                Loger.eTag("DialActivity", "查询坐席配置失败: $errorMsg")
            }
        })
    }

    /**
     * 处理坐席配置
     * 缓存配置并更新 UI，检查 callerStrategy 并打印配置信息
     */
    private fun handleAgentConfig(config: AgentConfig) {
        // Cached even when agentCallConfig is missing, so openSettingsPage still forwards it, but
        // in that case the menu flag is not set.
        agentConfig = config

        val agentCallConfig = config.agentCallConfig
        if (agentCallConfig == null) {
            Loger.wTag("DialActivity", "坐席配置中没有通话配置信息")
            return
        }

        // 检查 callerStrategy 数组
        val callerStrategy = agentCallConfig.callerStrategy
        // This early return and the normal path both end with showSettingsMenu true, so the menu
        // appears whenever agentCallConfig exists; the strategy only changes what is logged.
        if (callerStrategy.isNullOrEmpty()) {
            showSettingsMenu = true
            invalidateOptionsMenu()
            return
        }

        // 判断是 enterprise 还是 enterpriseGroup，并打印
        when {
            // "enterprise" is tested first, so a list holding both values logs only the single
            // outgoing number.
            callerStrategy.contains("enterprise") -> {
                val selectNumber = agentCallConfig.selectNumber
                Loger.dTag("DialActivity", "配置的是外显号码: $selectNumber")
            }
            callerStrategy.contains("enterpriseGroup") -> {
                val numberGroup = agentCallConfig.numberGroup
                Loger.dTag("DialActivity", "配置的是外显号码组: $numberGroup")
            }
        }

        // 显示设置菜单
        showSettingsMenu = true
        invalidateOptionsMenu()
    }

    /**
     * 初始化视图
     */
    private fun initViews() {
        etPhoneNumber = findViewById<EditText>(R.id.call_dialplate_edittext_phonenum)

        // 禁用软键盘
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // Reflection calls setShowSoftInputOnFocus(false) so tapping the field keeps the system
        // keyboard closed and input comes only from the keypad; a failure is printed and the
        // window-level hidden mode set above remains.
        try {
            val method: Method = EditText::class.java.getMethod(
                "setShowSoftInputOnFocus",
                Boolean::class.javaPrimitiveType
            )
            method.isAccessible = true
            method.invoke(etPhoneNumber, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun bindEvents() {

        // Digits, star, hash, call, delete and the fold and expand buttons all share
        // onViewClicked; a view missing from the layout is null and the safe call skips it.
        val numViewList = listOf<View?>(findViewById<View>(R.id.call_dialNum1), findViewById<View>(R.id.call_dialNum2), findViewById<View>(R.id.call_dialNum3), findViewById<View>(R.id.call_dialNum4), findViewById<View>(R.id.call_dialNum5), findViewById<View>(R.id.call_dialNum6), findViewById<View>(R.id.call_dialNum7), findViewById<View>(R.id.call_dialNum8), findViewById<View>(R.id.call_dialNum9), findViewById<View>(R.id.call_dial_call), findViewById<View>(R.id.call_dialNum0), findViewById<View>(R.id.call_dial_delete_btn), findViewById<View>(R.id.call_dialNum_star), findViewById<View>(R.id.call_dialNum_jing), findViewById<View>(R.id.keyboard_fold_btn), findViewById<View>(R.id.iv_keyboard_expand))
        for (v in numViewList) {
            v?.setOnClickListener { v -> onViewClicked(v) }
        }

        // A long press clears the whole number; returning false leaves the event unconsumed.
        findViewById<View?>(R.id.call_dial_delete_btn)?.setOnLongClickListener {
                etPhoneNumber.setText("")
                false
            }
    }

    /**
     * 打开设置页面
     */
    private fun openSettingsPage() {
        val intent = Intent(this, CallSettingsActivity::class.java)
        agentConfig?.let {
            // Attached only when a config has been cached; otherwise the settings page starts
            // without this extra.
            intent.putExtra("extra_agent_config", it)
        }
        startActivity(intent)
    }

    /**
     * 按键点击
     */
    private fun onViewClicked(view: View) {
        // Each key edits a copy of the text, which is written back to the field at the end.
        val text = etPhoneNumber.text.toString()
        val sb = StringBuilder(text)

        when (view.id) {
            R.id.call_dial_delete_btn -> {
                // Removes the character before the cursor: "123" with the cursor at 2 becomes
                // "13". At index 0, including an empty field, nothing is deleted.
                val index = etPhoneNumber.selectionStart
                if (index > 0) {
                    sb.deleteCharAt(index - 1)
                }
            }

            R.id.iv_keyboard_expand -> {
                toggleKeyboard(true)
                return
            }

            R.id.keyboard_fold_btn -> {
                toggleKeyboard(false)
                return
            }

            R.id.call_dialNum0 -> sb.append("0")
            R.id.call_dialNum1 -> sb.append("1")
            R.id.call_dialNum2 -> sb.append("2")
            R.id.call_dialNum3 -> sb.append("3")
            R.id.call_dialNum4 -> sb.append("4")
            R.id.call_dialNum5 -> sb.append("5")
            R.id.call_dialNum6 -> sb.append("6")
            R.id.call_dialNum7 -> sb.append("7")
            R.id.call_dialNum8 -> sb.append("8")
            R.id.call_dialNum9 -> sb.append("9")
            R.id.call_dialNum_jing -> sb.append("#")
            R.id.call_dialNum_star -> sb.append("*")
            R.id.call_dial_call -> {
                // Trimmed before the empty check, so a field of only spaces counts as empty.
                val phoneNumber = etPhoneNumber.text.toString().trim()
                if (phoneNumber.isNotEmpty()) {
                    makeAppCall(phoneNumber)
                } else {
                    Toast.makeText(this, "请输入电话号码", Toast.LENGTH_SHORT).show()
                }
                return
            }
        }

        // 限制最大长度
        if (sb.length < 18) {
            // Writes back only while the result is under 18 characters, so the field holds at most
            // 17 and a key pressed at 17 is dropped; the cursor then moves to the end.
            etPhoneNumber.setText(sb.toString())
            etPhoneNumber.setSelection(sb.length)
        }
    }

    /**
     * 拨打电话
     */
    private fun makeAppCall(phoneNumber: String) {
        if (phoneNumber.isEmpty()) {
            Toast.makeText(this, "请输入电话号码", Toast.LENGTH_SHORT).show()
            return
        }

        // 检查录音权限
        if (!PermissionHelper.hasRecordAudioPermission(this)) {
            // Stored so the call can go ahead once the permission dialog answers.
            pendingPhoneNumber = phoneNumber
            requestRecordAudioPermission()
            return
        }

        doMakeCall(phoneNumber)
    }

    /**
     * 请求录音权限
     */
    private fun requestRecordAudioPermission() {
        // Below Android M no request is made, so the pending number stays set and no result
        // arrives for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                PERMISSION_REQUEST_CODE
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (PermissionHelper.isPermissionGranted(grantResults)) {
                // 权限已授予，继续拨打电话
                pendingPhoneNumber?.let {
                    // Cleared before dialing so a repeated result cannot start a second call.
                    pendingPhoneNumber = null
                    doMakeCall(it)
                }
            } else {
                // 权限被拒绝
                pendingPhoneNumber = null
                // Denial drops the pending number, and the user must press call again.
                Toast.makeText(this, "需要录音权限才能拨打电话", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 实际执行拨打电话
     */
    private fun doMakeCall(phoneNumber: String) {
        val intent = Intent(this, CallActivity::class.java).apply {
            putExtra("phoneNumber", phoneNumber)
        }
        startActivity(intent)
    }

    /**
     * 切换自定义键盘显示/隐藏
     */
    private fun toggleKeyboard(show: Boolean) {
        val keyboardLayout = findViewById<View>(R.id.keyboard_layout)
        val expandBtn = findViewById<ImageView>(R.id.iv_keyboard_expand)
        // The keypad and the expand button are always set to opposite states, so one of them is
        // visible after each toggle when both views exist.
        keyboardLayout?.visibility = if (show) View.VISIBLE else View.GONE
        expandBtn?.visibility = if (show) View.GONE else View.VISIBLE
    }
}

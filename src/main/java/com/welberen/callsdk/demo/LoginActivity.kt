/*
 * Login screen: the login control is enabled only while both fields hold text, and tapping it
 * starts CallSDK with the typed account and password; the server address comes from the
 * callsdk.server system property, with a built-in default. Two text watchers share the
 * accountHasText and passHasText flags, so each one can tell whether the other field is filled
 * before enabling the control. While init runs, the control is disabled and a progress indicator
 * shows. The listener callbacks restore the control, then open DialActivity on success, show the
 * SDK's message on failure, or log out when the session is kicked.
 */
package com.welberen.callsdk.demo

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.welberen.callsdk.CallSDK
import com.welberen.callsdk.config.LogConfig
import com.welberen.callsdk.config.SDKConfig
import com.welberen.callsdk.listener.InitListener

/**
 * 登录页面
 * <p>
 * 功能：
 * 1. 使用CallSDK.init()进行登录初始化
 * 2. 处理登录结果和错误
 * 3. 监听踢下线事件（InitListener.onKicked()）
 * <p>
 * 使用的CallSDK API：
 * - CallSDK.init(application, SDKConfig, InitListener) 进行登录
 * - InitListener.onInitSuccess() - 登录成功
 * - InitListener.onInitFailed() - 登录失败
 * - InitListener.onKicked() - 踢下线通知
 **/
class LoginActivity : BaseActivity(), View.OnClickListener {

    // UI组件
    private lateinit var etAccount: EditText
    private lateinit var etPassword: EditText
    private lateinit var ivClearAccount: ImageView
    private lateinit var ivClearPass: ImageView
    private lateinit var reLogin: ConstraintLayout
    private lateinit var tvLoging: TextView
    private lateinit var pvLoging: ProgressBar

    // 状态跟踪
    private var accountHasText = false
    /**
     * Set by the password watcher and read by the account watcher, mirroring accountHasText; login
     * becomes selectable only when both flags are true.
     */
    private var passHasText = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // CallSDK将在dealLogin()方法中根据输入动态初始化

        initViews()
        // The order matters: initViews assigns the lateinit views that setupViews and the watchers
        // use, so calling either one first would throw on an uninitialized property.
        setupViews()
        initAccountContentListener()
    }

    /**
     * 初始化视图组件
     */
    private fun initViews() {
        etAccount = findViewById(R.id.et_account)
        etPassword = findViewById(R.id.et_password)
        ivClearAccount = findViewById(R.id.iv_clear_account)
        ivClearPass = findViewById(R.id.iv_clear_pass)
        reLogin = findViewById(R.id.re_login)
        tvLoging = findViewById(R.id.tv_loging)
        pvLoging = findViewById(R.id.pv_loging)
    }

    /**
     * 设置点击监听器
     */
    private fun setupViews() {
        ivClearAccount.setOnClickListener(this)
        ivClearPass.setOnClickListener(this)
        reLogin.setOnClickListener(this)
    }

    /**
     * 初始化账号内容监听器
     */
    private fun initAccountContentListener() {
        etAccount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // An empty account disables login whatever the password holds. A non-empty account
            // enables it only if the password flag is already set. For example, typing "a" here
            // with an empty password leaves login disabled until the password watcher sees text.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (TextUtils.isEmpty(s)) {
                    ivClearAccount.visibility = View.GONE
                    reLogin.setSelected(false)
                    reLogin.setClickable(false)
                    accountHasText = false
                } else {
                    ivClearAccount.visibility = View.VISIBLE
                    accountHasText = true
                    if (passHasText) {
                        reLogin.setSelected(true)
                        reLogin.setClickable(true)
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Mirror of the account watcher: clearing the password always disables login, and
            // typing re-enables it only when accountHasText is true.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (TextUtils.isEmpty(s)) {
                    ivClearPass.visibility = View.GONE
                    passHasText = false
                    reLogin.setSelected(false)
                    reLogin.setClickable(false)
                } else {
                    ivClearPass.visibility = View.VISIBLE
                    passHasText = true
                    if (accountHasText) {
                        reLogin.setSelected(true)
                        reLogin.setClickable(true)
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    /**
     * 点击事件处理
     */
    override fun onClick(v: View) {
        when (v.id) {
            // setText("") fires the watcher with empty text, which also hides this clear icon and
            // disables login.
            R.id.iv_clear_account -> etAccount.setText("")
            R.id.iv_clear_pass -> etPassword.setText("")
            R.id.re_login -> dealLogin()
        }
    }

    /**
     * 处理登录逻辑
     * 使用CallSDK.init()API进行登录验证
     */
    private fun dealLogin() {
        // Both values are trimmed, so a field holding only spaces passes the watcher's non-empty
        // check but is rejected here with a toast.
        val account = etAccount.text.toString().trim()
        val password = etPassword.text.toString().trim()

        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show()
            return
        }

        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
            return
        }

        // 设置加载状态
        setLoadingView()

        // 动态创建SDK配置，使用用户输入的账号密码和开发环境服务器
        val sdkConfig = SDKConfig(
            imCid = account,  // 使用用户输入的账号
            imCPwd = password,  // 使用用户输入的密码
            imServer = System.getProperty("callsdk.server", "https://dev1.callserver.example"),  // 使用开发环境服务器地址，可由 callsdk.server 指向别的服务器
            logSetting = LogConfig(true, 4, null, true, true)
        )

        // 调用CallSDK.init()方法进行登录
        CallSDK.init(application, sdkConfig, object : InitListener {
            // finish() removes the login screen after DialActivity starts, so going back from the
            // dial screen does not return here.
            override fun onInitSuccess() {
                // 登录成功回调
                setNoLoadingView()
                startDialActivity()
                finish()
            }

            // Only errorMsg is shown; errorCode is not used. The loading state is cleared first so
            // the user can retry.
            override fun onInitFailed(errorCode: Int, errorMsg: String) {
                // 登录失败回调
                setNoLoadingView()
                Toast.makeText(this@LoginActivity, errorMsg, Toast.LENGTH_SHORT).show()
            }

            // The listener outlives the login attempt and can fire after this activity has
            // finished, so the lifecycle check lives in handleKicked.
            override fun onKicked() {
                // 踢下线通知回调
                handleKicked()
            }
        })
    }

    /**
     * 跳转到DialActivity
     */
    private fun startDialActivity() {
        val intent = Intent(this, DialActivity::class.java)
        startActivity(intent)
    }

    /**
     * 处理踢下线事件
     * 当InitListener.onKicked()被调用时执行
     */
    private fun handleKicked() {
        // Skips the UI work and the logout when the activity is finishing or destroyed, so no
        // toast is shown for a screen that is gone.
        if (!isFinishing && !isDestroyed) {
            setNoLoadingView()
            Toast.makeText(this, "账号被踢下线，请重新登录", Toast.LENGTH_SHORT).show()

            // 注销当前会话
            CallSDK.logout()
        }
    }

    /**
     * 设置加载状态
     */
    private fun setLoadingView() {
        // Disabling clicks while the SDK is initializing stops a second tap from starting another
        // init call with a second listener.
        reLogin.isClickable = false
        pvLoging.visibility = View.VISIBLE
        tvLoging.text = "登录中..."
    }

    /**
     * 恢复正常状态
     */
    private fun setNoLoadingView() {
        reLogin.isClickable = true
        pvLoging.visibility = View.GONE
        tvLoging.text = "登录"
    }
}

/*
 * Tests LoginActivity and the SDK session against the platform server. It covers form checks, a
 * login that opens DialActivity and connects the push socket, RSA password encryption, failures
 * from the server, kicks and logout. On every successful login of an account, the server drops
 * that account's earlier session and sends it a kick over its push socket. That is why tests that
 * log in twice expect the first session to end.
 */
package com.welberen.callsdk.demo

import android.view.View
import android.widget.EditText

import com.welberen.callsdk.CallSDK
import com.welberen.callsdk.config.SDKConfig
import com.welberen.callsdk.http.HttpManager
import com.welberen.callsdk.listener.LoginListener
import com.welberen.callsdk.listener.AgentConfigListener
import com.welberen.callsdk.listener.InitListener
import com.welberen.callsdk.bean.AgentConfig
import com.welberen.callsdk.socket.AppSocketManager
import com.welberen.callsdk.utils.LoginHelper
import com.welberen.callsdk.utils.SPUtils

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest : PlatformTest() {

    @Test
    fun formEnablesClearsAndToastsBlankFields() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val account = activity.findViewById<EditText>(R.id.et_account)
        val password = activity.findViewById<EditText>(R.id.et_password)
        val clearAccount = activity.findViewById<View>(R.id.iv_clear_account)
        val button = activity.findViewById<View>(R.id.re_login)

        // A lone space counts as text for the clear icon and for enabling the button.
        account.setText(" ")
        assertEquals(View.VISIBLE, clearAccount.visibility)
        assertFalse(button.isSelected)
        password.setText("secret")
        assertTrue(button.isSelected && button.isClickable)
        button.performClick()
        // The check at tap time treats a whitespace-only account as empty.
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast())

        account.setText("agent1@demo")
        password.setText("  ")
        button.performClick()
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast())

        clearAccount.performClick()
        assertEquals("", account.text.toString())
        assertEquals(View.GONE, clearAccount.visibility)
        // With the account cleared, the button is disabled again, even though the password field
        // still holds text.
        assertFalse(button.isSelected || button.isClickable)
    }

    @Test
    fun rightPasswordOpensDialWithTheAgentAndThePushSocket() {
        val activity = loggedIn()

        assertTrue(activity.isFinishing)
        assertEquals("agent-1", CallSDK.getLoginInfo()!!.agent!!._id)
        assertTrue(AppSocketManager.getInstance().appSocketIsConnect)
        val secrets = listOf(SPUtils.getString("loginToken", ""), SPUtils.getString("sessionId", ""))
        // No log message may contain the stored login token or session id.
        assertTrue(ShadowLog.getLogs().none { log -> secrets.any { log.msg.contains(it) } })
    }

    @Test
    fun givenPublicKeyEncryptsThePasswordWithIt() {
        // Logs in as agent1 first. The direct login below is for a different account, so it kicks
        // nobody.
        loggedIn()
        var result: String? = null
        // Encrypts with the key the server hands out. The server fails the login with a decrypt
        // error if the password was encrypted with any other key.
        HttpManager.getInstance().login("agent2@demo", "Demo@5678", publicKey(), object : LoginListener {
            override fun onSuccess() { result = "ok" }
            override fun onFailed(errorCode: Int, errorMsg: String) { result = errorMsg }
        })
        waitFor("login") { result != null }
        assertEquals("ok", result)
    }

    @Test
    fun wrongPasswordToastsTheServersMessageAndStays() {
        val activity = logIn("agent1@demo", "wrong")

        waitFor("toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).peekNextStartedActivity())
        // The button is clickable again after the failure, so the user can retry.
        assertTrue(activity.findViewById<View>(R.id.re_login).isClickable)
    }

    @Test
    fun noServerToastsAndStays() {
        // With the server stopped, the login request fails at the connection and no login info is
        // kept.
        server.stop()
        val activity = logIn("agent1@demo", "Demo@1234")

        waitFor("toast") { ShadowToast.getTextOfLatestToast() != null }
        assertFalse(activity.isFinishing)
        assertNull(CallSDK.getLoginInfo())
    }

    @Test
    fun secondLoginElsewhereKicksTheFirstSession() {
        loggedIn()

        // Logs the same account in again over plain HTTP, outside the SDK. The server drops the
        // first session and kicks its socket.
        loginFromAnotherDevice("agent1@demo", "Demo@1234")

        waitFor("kick") { AppSocketManager.getInstance().isKicked && !AppSocketManager.getInstance().appSocketIsConnect }
        var refused: String? = null
        // After the kick, a request on the old session must be refused with the expired-login
        // message.
        CallSDK.getAgentConfig(object : AgentConfigListener {
            override fun onSuccess(config: AgentConfig?) {}
            override fun onFailed(errorMsg: String?) { refused = errorMsg }
        })
        waitFor("refusal") { refused != null }
        assertEquals("登录已失效，请重新登录", refused)
    }

    @Test
    fun kickReachesTheKickedSessionsListenerNotTheNewOne() {
        var kicked = 0
        var firstReady = false
        // The first session goes through CallSDK.init with its own listener; the second goes
        // through LoginActivity as the same account.
        CallSDK.init(RuntimeEnvironment.getApplication(), SDKConfig("agent1@demo", "Demo@1234", server.url()), object : InitListener {
            override fun onInitSuccess() { firstReady = true }
            override fun onInitFailed(errorCode: Int, errorMsg: String) {}
            override fun onKicked() { kicked++ }
        })
        waitFor("first session") { firstReady }

        val second = loggedIn()

        // Exactly one kick, and it reaches the first session's listener. The new session's socket
        // stays connected.
        waitFor("kick") { kicked == 1 }
        assertTrue(second.isFinishing)
        assertTrue(AppSocketManager.getInstance().appSocketIsConnect)
    }

    @Test
    fun logoutClosesTheSocketAndClearsTheSession() {
        loggedIn()

        CallSDK.logout()

        assertFalse(AppSocketManager.getInstance().appSocketIsConnect)
        assertNull(AppSocketManager.getInstance().appSocketClient)
        assertNull(CallSDK.getLoginInfo())
        assertEquals("", SPUtils.getString("loginToken", ""))
    }

    private fun publicKey(): String {
        // Asks the server's loginPre path directly for its base64 RSA public key. The server makes
        // a new key pair each time it starts, so the key is fetched per test.
        val pre = OkHttpClient().newCall(Request.Builder().url(server.url() + "/api/platform/public/loginPre").build()).execute()
        return JSONObject(pre.body()!!.string()).getJSONObject("data").getString("pk")
    }

    private fun loginFromAnotherDevice(account: String, password: String) {
        val client = OkHttpClient()
        val body = JSONObject().put("loginName", account).put("clientType", 2)
            .put("password", LoginHelper.parsePassword(publicKey(), password)).toString()
        val login = client.newCall(Request.Builder().url(server.url() + "/api/platform/public/login")
            .post(RequestBody.create(MediaType.parse("application/json"), body)).build()).execute()
        // Asserting success here means a failed second login cannot pass quietly as a kick that
        // never came.
        assertTrue(JSONObject(login.body()!!.string()).getBoolean("success"))
    }
}

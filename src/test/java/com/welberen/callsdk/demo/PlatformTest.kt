/*
 * Base for the Robolectric tests. Before each test it starts the platform server on a free port
 * and points the SDK at it through a system property; after the test it logs out and stops the
 * server. Its helpers walk the UI the way a user does: log in, wait for DialActivity, then open
 * it. waitFor is how every test waits for answers that arrive on SDK threads.
 */
package com.welberen.callsdk.demo

import android.os.Looper
import android.view.View
import android.widget.EditText

import callplatform.CallPlatformServer

import com.welberen.callsdk.CallSDK
import com.welberen.callsdk.utils.SPUtils

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import java.nio.file.Paths
import java.time.Duration

/**
 * Runs each test against a fresh call platform stand-in from stubs/, which LoginActivity is
 * pointed at through the callsdk.server setting.
 */
abstract class PlatformTest {

    protected lateinit var server: CallPlatformServer

    @Before
    fun startServer() {
        // Port 0 takes a free port. The data path is relative, so it resolves against the working
        // directory.
        server = CallPlatformServer.start(0, Paths.get("stubs/callplatform/data.json"))
        System.setProperty("callsdk.server", server.url())
    }

    @After
    fun stopServer() {
        // Logout can throw when a test never logged in or has already logged out. The error is
        // ignored so that the server still stops.
        runCatching { CallSDK.logout() }
        server.stop()
    }

    /** Runs the main looper until the condition holds; the SDK answers from its own threads. */
    protected fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is 10 seconds. Each round advances the main looper by 20 ms, checks the
        // condition, then sleeps 20 ms of real time for background threads.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // The condition is checked after idling, so even a condition that is already true lets
            // queued main-thread work run once.
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Types the account and password into a new LoginActivity and taps the login button. */
    protected fun logIn(account: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_account).setText(account)
        activity.findViewById<EditText>(R.id.et_password).setText(password)
        activity.findViewById<View>(R.id.re_login).performClick()
        return activity
    }

    /** Logs in as a user would and waits for DialActivity to be started. */
    protected fun loggedIn(account: String = "agent1@demo", password: String = "Demo@1234"): LoginActivity {
        val activity = logIn(account, password)
        // Peeks rather than takes the intent, so dialAfterLogin can still take it afterwards.
        waitFor("DialActivity") { shadowOf(activity).peekNextStartedActivity()?.component?.className == DialActivity::class.java.name }
        return activity
    }

    /** The agent's call config as the server holds it, asked with the current session. */
    protected fun serverCallConfig(agentId: String): JSONObject {
        // Sends the SDK's stored token and session id as headers, because the server accepts a
        // request only when both match one of its sessions.
        val request = Request.Builder().url(server.url() + "/api/platform/action/agent/getFullAgent?agentId=" + agentId)
            .header("logintoken", SPUtils.getString("loginToken", "")).header("sessionid", SPUtils.getString("sessionId", "")).build()
        val body = OkHttpClient().newCall(request).execute().body()!!.string()
        return JSONObject(body).getJSONObject("data").getJSONObject("agentCallConfig")
    }

    /** Logs in, then opens the DialActivity that the login started, as Android would. */
    protected fun dialAfterLogin(account: String = "agent1@demo", password: String = "Demo@1234"): DialActivity =
        Robolectric.buildActivity(DialActivity::class.java, shadowOf(loggedIn(account, password)).nextStartedActivity).setup().get()
}

package com.welberen.callsdk.demo

import android.os.Looper
import android.view.View
import android.widget.EditText

import callplatform.CallPlatformServer

import com.welberen.callsdk.CallSDK

import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import java.nio.file.Paths

/**
 * Runs each test against a fresh call platform stand-in from stubs/, which LoginActivity is
 * pointed at through the callsdk.server setting.
 */
abstract class PlatformTest {

    protected lateinit var server: CallPlatformServer

    @Before
    fun startServer() {
        server = CallPlatformServer.start(0, Paths.get("stubs/callplatform/data.json"))
        System.setProperty("callsdk.server", server.url())
    }

    @After
    fun stopServer() {
        runCatching { CallSDK.logout() }
        server.stop()
    }

    /** Runs the main looper until the condition holds; the SDK answers from its own threads. */
    protected fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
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
        waitFor("DialActivity") { shadowOf(activity).peekNextStartedActivity()?.component?.className == DialActivity::class.java.name }
        return activity
    }
}

/*
 * Tests DialActivity's keypad editing and the RECORD_AUDIO request that gates starting
 * CallActivity. A granted permission passes the typed number to CallActivity. A denied one shows a
 * toast and starts nothing; that second test opens the activity from an intent extra, without
 * logging in.
 */
package com.welberen.callsdk.demo

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DialTest : PlatformTest() {

    @Test
    fun dialPadEditsTheNumberAndDialsOnceRecordAudioIsGranted() {
        val dial = dialAfterLogin()
        val number = dial.findViewById<EditText>(R.id.call_dialplate_edittext_phonenum)
        fun press(id: Int) = dial.findViewById<View>(id).performClick()

        // With an empty field, the call button shows a toast and asks for no permission.
        press(R.id.call_dial_call)
        assertEquals("请输入电话号码", ShadowToast.getTextOfLatestToast())

        listOf(R.id.call_dialNum1, R.id.call_dialNum3, R.id.call_dialNum_star, R.id.call_dialNum_jing, R.id.call_dialNum0).forEach(::press)
        assertEquals("13*#0", number.text.toString())
        // The cursor sits after "13*", and delete removes the character before the cursor: "13*#0"
        // becomes "13#0".
        number.setSelection(3)
        press(R.id.call_dial_delete_btn)
        assertEquals("13#0", number.text.toString())
        repeat(20) { press(R.id.call_dialNum9) }
        // 4 characters plus 20 nines would make 24, but the field stops at 17, so input is capped
        // at 17 characters.
        assertEquals(17, number.text.length)
        // A long press on delete clears the whole number.
        dial.findViewById<View>(R.id.call_dial_delete_btn).performLongClick()
        assertEquals("", number.text.toString())

        press(R.id.keyboard_fold_btn)
        assertEquals(View.GONE, dial.findViewById<View>(R.id.keyboard_layout).visibility)
        press(R.id.iv_keyboard_expand)
        assertEquals(View.VISIBLE, dial.findViewById<View>(R.id.keyboard_layout).visibility)
        // The expand button hides itself while the keypad is shown.
        assertEquals(View.GONE, dial.findViewById<View>(R.id.iv_keyboard_expand).visibility)

        listOf(R.id.call_dialNum1, R.id.call_dialNum0).forEach(::press)
        press(R.id.call_dial_call)
        val request = shadowOf(dial).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        // Without the grant, the call button requests RECORD_AUDIO. Robolectric records both the
        // request and the system permission activity that it starts.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(dial).nextStartedActivity.action)

        shadowOf(dial.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Robolectric never answers permission requests, so the test grants the permission and
        // delivers the result itself.
        dial.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val call = shadowOf(dial).nextStartedActivity
        assertEquals(CallActivity::class.java.name, call.component!!.className)
        // The typed number travels to CallActivity as the phoneNumber extra.
        assertEquals("10", call.getStringExtra("phoneNumber"))
    }

    @Test
    fun deniedRecordAudioToastsAndDialsNothing() {
        val dial = Robolectric.buildActivity(DialActivity::class.java,
            Intent().putExtra(DialActivity.EXTRA_PHONE_NUMBER, "02112345678")).setup().get()
        assertEquals("02112345678", dial.findViewById<EditText>(R.id.call_dialplate_edittext_phonenum).text.toString())

        dial.findViewById<View>(R.id.call_dial_call).performClick()
        val request = shadowOf(dial).lastRequestedPermission
        // Taking the permission intent here consumes it, so the peek after the denial must find
        // nothing.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(dial).nextStartedActivity.action)
        dial.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        assertEquals("需要录音权限才能拨打电话", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(dial).peekNextStartedActivity())
    }
}

/*
 * Runs the dial-to-call flow in Robolectric against the platform server that PlatformTest starts.
 * Robolectric only records the activities and services that are started, so each test builds the
 * next CallActivity or CallService itself from the intent it takes off a shadow. The assertions
 * read the engine state through NativeInterface, and read notifications, the AudioManager and the
 * wake lock through shadows. Answers come from SDK threads, so every wait goes through waitFor,
 * which keeps idling the main looper.
 */
package com.welberen.callsdk.demo

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.PowerManager
import android.view.View
import android.widget.Chronometer
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.CCP.phone.NativeInterface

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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CallTest : PlatformTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val audioManager get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * A getter, so each read gets the notifications posted at that moment. The first test reads it
     * once while the call runs and expects one notification, then reads it after the stop and
     * expects none.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** Logs in, types the number on the dial pad and taps call, as a user would. */
    private fun dialFromPad(number: String): ActivityController<CallActivity> {
        val dial = dialAfterLogin()
        // The grant comes before the tap, so DialActivity starts CallActivity at once. Without it,
        // the tap would first request RECORD_AUDIO, as DialTest shows.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        dial.findViewById<EditText>(R.id.call_dialplate_edittext_phonenum).setText(number)
        dial.findViewById<View>(R.id.call_dial_call).performClick()
        // The tap only records the start intent. Building CallActivity from that intent carries
        // the dialled number into it, and setup() runs it through create, start and resume.
        return Robolectric.buildActivity(CallActivity::class.java, shadowOf(dial).nextStartedActivity).setup()
    }

    /**
     * Resolves a colour resource to the ARGB int that TextView.currentTextColor returns, so the
     * two can be compared.
     */
    private fun color(id: Int) = ContextCompat.getColor(app, id)

    @Test
    fun outgoingCallRingsIsAnsweredAndHangsUp() {
        val controller = dialFromPad("02188886666")
        val call = controller.get()
        assertEquals("02188886666", call.findViewById<TextView>(R.id.tv_contact_phone).text.toString())

        val serviceIntent = shadowOf(call).nextStartedService
        assertEquals(CallService.ACTION_START_CALL, serviceIntent.action)
        // The service is built from the same intent that CallActivity started. Flags are 0 and
        // start id is 1; the stop command later uses start id 2.
        val service = Robolectric.buildService(CallService::class.java, serviceIntent).create().startCommand(0, 1)
        // When started from CallActivity's intent, the notification names the dialled number. The
        // bare intent in callServiceHoldsFocusAndWakeLockWhileTheCallLasts gives the text without
        // a number.
        assertEquals("正在与 02188886666 通话", notifications.single().extras.getString("android.text"))

        val chronometer = call.findViewById<Chronometer>(R.id.chronometer_am)
        // The chronometer shows only once the call is answered, which happens on SDK threads, so
        // the test polls for it.
        waitFor("answered") { chronometer.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.callsdk_use_calling), call.findViewById<TextView>(R.id.tv_call_durtion_phone).text.toString())
        // Chronometer has no public getter that tells whether it is running, so this reads the
        // framework's private mStarted field by reflection.
        assertTrue(Chronometer::class.java.getDeclaredField("mStarted").apply { isAccessible = true }.getBoolean(chronometer))
        assertTrue(NativeInterface.getCurrentCall() != null)

        call.findViewById<View>(R.id.ibtn_hang_up_am).performClick()
        assertTrue(call.isFinishing)
        // Hang-up clears the current call synchronously: this is asserted straight after the
        // click, with no waitFor.
        assertNull(NativeInterface.getCurrentCall())
        controller.pause().stop().destroy()
        // Destroying the activity is what stops the service. Robolectric only records that stop,
        // so the recorded intent is checked for CallService.
        val stopIntent = shadowOf(app).nextStoppedService
        assertEquals(CallService::class.java.name, stopIntent.component!!.className)
        // The recorded stop never reaches the service, so ACTION_STOP_CALL is delivered by hand to
        // check that the notification goes away.
        service.get().onStartCommand(Intent(CallService.ACTION_STOP_CALL), 0, 2)
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun blacklistedAndRiskyNumbersFailWithoutDialling() {
        // Each number is paired with the exact toast its refusal must show. The check must end the
        // call before anything is dialled, so no current call may exist afterwards.
        for ((number, message) in listOf("13900000000" to "该号码在黑名单中，无法拨打", "13700000000" to "该号码存在高风险，禁止呼叫")) {
            val call = dialFromPad(number).get()
            waitFor("failure of $number") { call.isFinishing }
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            assertNull(NativeInterface.getCurrentCall())
            // Ends the session before the next round logs in again as the same account. Otherwise
            // the server would treat that second login as a new session and kick the first one.
            com.welberen.callsdk.CallSDK.logout()
        }
    }

    @Test
    fun inCallControlsDriveTheEngine() {
        val call = dialFromPad("02188886666").get()
        waitFor("answered") { call.findViewById<View>(R.id.chronometer_am).visibility == View.VISIBLE }
        val mute = call.findViewById<TextView>(R.id.tv_mute_am)
        val speaker = call.findViewById<TextView>(R.id.tv_speaker_am)

        mute.performClick()
        assertTrue(NativeInterface.getMuteStatus())
        assertEquals(color(R.color.callsdk_white), mute.currentTextColor)
        mute.performClick()
        assertFalse(NativeInterface.getMuteStatus())
        assertEquals(color(R.color.callsdk_color_e6e6e6), mute.currentTextColor)

        // The starting speaker state depends on the audio route, so the test records it and
        // expects it to flip. For example, if speakerWas is false, the speaker turns on and its
        // text turns white. The change lands asynchronously, so the test polls for it.
        val speakerWas = NativeInterface.getLoudsSpeakerStatus()
        speaker.performClick()
        waitFor("speaker") { NativeInterface.getLoudsSpeakerStatus() != speakerWas }
        assertEquals(color(if (speakerWas) R.color.callsdk_color_e6e6e6 else R.color.callsdk_white), speaker.currentTextColor)

        // Opens the in-call keypad.
        call.findViewById<View>(R.id.tv_dail_am).performClick()
        val keypad = call.findViewById<LinearLayout>(R.id.ll_dail_layout)
        // The keypad has four rows. Row 1, key 1 and row 3, key 2 are the keys whose DTMF tones
        // come out as 5 and then #.
        assertEquals(4, keypad.childCount)
        (keypad.getChildAt(1) as LinearLayout).getChildAt(1).performClick()
        (keypad.getChildAt(3) as LinearLayout).getChildAt(2).performClick()
        // Tones are recorded in the order they were sent.
        assertEquals("5#", NativeInterface.getDtmfSent())
        // Each tone is also appended to the shown number: 02188886666 plus 5# gives 021888866665#.
        assertEquals("021888866665#", call.findViewById<TextView>(R.id.tv_contact_phone).text.toString())
        call.findViewById<View>(R.id.tv_dail_am).performClick()
        // Opening the keypad a second time must not add rows; it still has four.
        assertEquals(4, keypad.childCount)
        // The hide button closes the keypad and brings back the option row.
        call.findViewById<View>(R.id.tv_hidden_dail).performClick()
        assertEquals(View.GONE, keypad.visibility)
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.ll_option_am).visibility)
    }

    @Test
    fun callServiceHoldsFocusAndWakeLockWhileTheCallLasts() {
        // A bare ACTION_START_CALL with no number and no CallActivity; the service's audio setup
        // alone is under test.
        val service = Robolectric.buildService(CallService::class.java, Intent(CallService.ACTION_START_CALL)).create().startCommand(0, 1)

        assertEquals("正在通话", notifications.single().extras.getString("android.text"))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        val focus = shadowOf(audioManager).lastAudioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint)
        val wakeLock: PowerManager.WakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)

        service.get().onStartCommand(Intent(CallService.ACTION_STOP_CALL), 0, 2)

        assertTrue(notifications.isEmpty())
        assertFalse(wakeLock.isHeld)
        // The focus request that gets abandoned must be the same one that was granted at start.
        assertEquals(focus.audioFocusRequest, shadowOf(audioManager).lastAbandonedAudioFocusRequest)
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
    }

    @Test
    fun headsetAndBluetoothBroadcastsSwitchTheRoute() {
        val call = dialFromPad("02188886666").get()
        val speaker = call.findViewById<TextView>(R.id.tv_speaker_am)
        fun broadcast(intent: Intent) {
            app.sendBroadcast(intent)
            // The condition is always true, so this only idles the main looper once, letting the
            // receivers run before the assertions.
            waitFor("broadcast") { true }
        }

        // A headset state of 1 (plugged in) turns the speaker off and gives the speaker button
        // grey text.
        broadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1))
        assertFalse(audioManager.isSpeakerphoneOn)
        assertEquals(color(R.color.callsdk_color_e6e6e6), speaker.currentTextColor)

        // Unplugging (state 0) turns the speakerphone back on, and the text goes white.
        broadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0))
        assertTrue(audioManager.isSpeakerphoneOn)
        assertEquals(color(R.color.callsdk_white), speaker.currentTextColor)

        // A connected Bluetooth headset takes the route over SCO and turns the speaker off.
        broadcast(Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED))
        assertTrue(audioManager.isBluetoothScoOn)
        assertFalse(audioManager.isSpeakerphoneOn)
        assertEquals(color(R.color.callsdk_color_e6e6e6), speaker.currentTextColor)

        // Becoming noisy drops SCO and returns to the speaker.
        broadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        assertFalse(audioManager.isBluetoothScoOn)
        assertTrue(audioManager.isSpeakerphoneOn)
        assertEquals(color(R.color.callsdk_white), speaker.currentTextColor)
    }
}

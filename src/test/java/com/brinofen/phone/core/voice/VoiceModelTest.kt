/*
 * Robolectric tests for the voice module. They check when a Response counts as an error from its
 * status code, what Response.print logs, and how the audio focus manager requests and releases
 * focus through the shadowed AudioManager.
 */
package com.brinofen.phone.core.voice

import android.content.Context
import android.media.AudioManager


import com.brinofen.phone.core.voice.model.Response
import com.brinofen.phone.core.voice.multimedia.AudioFoucsManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class VoiceModelTest {

    /**
     * Builds a Response with the given status code and the fixed message msg.
     */
    private fun response(code: String?) = Response().apply { statusCode = code; statusMsg = "msg" }

    @Test
    fun isErrorUnlessTheCodeParsesToZero() {
        assertFalse(response("0").isError)
        assertFalse(response("000000").isError)
        assertTrue(response("112").isError)
        assertTrue(response("abc").isError)
        assertTrue(response(null).isError)
    }

    @Test
    fun printLogsOnlyAnErrorWithACode() {
        // Of these three responses only the one with code 112 must log under SDK_DEVICE, with its
        // message and code in the text; the zero code and the empty code log nothing.
        response("0").print()
        response("").print()
        response("112").print()

        val logs = ShadowLog.getLogsForTag("SDK_DEVICE")
        assertEquals(1, logs.size)
        assertEquals("The request failed , Cause of failed :msg(112)", logs[0].msg)
    }

    @Test
    fun audioFocusIsRequestedAndClearedWithTheSameListener() {
        val context = RuntimeEnvironment.getApplication()
        val audioManager = shadowOf(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        val focus = AudioFoucsManager(context)

        // Expects the request to use a transient gain hint, and the listener abandoned by
        // clearFocus to be the very object that was registered.
        assertTrue(focus.requestFocus())
        val request = audioManager.lastAudioFocusRequest
        assertNotNull(request)
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, request.durationHint)

        assertTrue(focus.clearFocus())
        assertSame(request.listener, audioManager.lastAbandonedAudioFocusListener)
    }
}

/*
 * Implements NativeCallInterface mostly by forwarding each call to the static NativeInterface
 * methods, passing arguments and return codes through unchanged. It also adapts a
 * CallEventCallback into an object whose eventCallBack method is registered with the native side
 * by name and JNI signature. It copies the bundled ringback.wav asset to external files when
 * missing and registers its path, and maps SipParams onto connectToCCP arguments with empty-string
 * defaults. Both init and setAudioContext run the ringback step.
 */
package com.welberen.callsdk.impl

import android.content.Context

import com.CCP.phone.NativeInterface
import com.welberen.callsdk.NativeCallInterface
import com.welberen.callsdk.bean.SipParams
import com.welberen.callsdk.listener.CallEventCallback
import com.welberen.callsdk.utils.Loger

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Method

class NativeCallInterfaceImpl : NativeCallInterface {

    /**
     * Holds the callback and its adapter object; keeping callbackObject in a field keeps the
     * object handed to the native side reachable from this instance.
     */
    private var callback : CallEventCallback? = null
    private var callbackObject: Any? = null
    private var callbackMethod: Method? = null

    override fun init(context: Context) {
        NativeInterface.init()
        moveRingBackFile(context)
    }

    override fun setStunServer(stunServer: String) {
        NativeInterface.SetStunServer(stunServer)
    }

    override fun setTraceFlag(traceFlag: Boolean) {
        NativeInterface.setTraceFlag(traceFlag)
    }

    override fun setCallBackParams(callback: CallEventCallback) {
        this.callback = callback
        // @JvmName fixes the JVM method name to eventCallBack. The signature string below means
        // (int, String, byte[], int) returning Object, and it must match this method for the name
        // lookup to succeed.
        val callbackObject = object {
            @JvmName("eventCallBack")
            fun eventCallBack(event: Int, id: String?, message: ByteArray?, state: Int): Any? {
                return callback.onCallEvent(event,id, message,state)
            }
        }
        this.callbackObject = callbackObject

        NativeInterface.setCallBackParams(
            callbackObject,
            "eventCallBack",
            "(ILjava/lang/String;[BI)Ljava/lang/Object;"
        )
    }

    override fun setAudioContext(context: Context) {
        // Stores the context, then runs the ringback step against it. When the file already
        // exists, only setRingback runs again.
        audioContext = context
        NativeInterface.setAudioContext(context)
        moveRingBackFile(context)
    }

    private var audioContext: Context? = null

    /**
     * Does nothing when getExternalFilesDir returns null, so in that case no ringback path is set.
     */
    internal fun moveRingBackFile(context: Context) {
        val externalFilesDir = context.getExternalFilesDir(null)
        if (externalFilesDir != null) {
            val ringbackFile = File(externalFilesDir, "ringback.wav")
            // An existing file is reused as it is, so the asset is copied only when the file is
            // missing.
            if (!ringbackFile.exists()) {
                try {
                    context.assets.open("ringback.wav").use { inputStream: InputStream ->
                        FileOutputStream(ringbackFile).use { outputStream ->
                            val buffer = ByteArray(1024)
                            var length: Int
                            // Copies in 1024-byte chunks. read returns -1 at end of stream, which
                            // fails the > 0 test and ends the loop.
                            while (inputStream.read(buffer).also { length = it } > 0) {
                                outputStream.write(buffer, 0, length)
                            }
                        }
                    }
                } catch (e: IOException) {
                    Loger.eTag("NativeCallInterfaceImpl", "复制 ringback.wav 失败: ${e.message}")
                    e.printStackTrace()
                    // A partial file would be taken as copied next time.
                    ringbackFile.delete()
                    // Returns before setRingback, so a failed copy registers no ringback path in
                    // this call.
                    return
                }
            }
            // 设置回铃音文件路径
            val ringbackPath = ringbackFile.absolutePath
            Loger.iTag("NativeCallInterfaceImpl", "ringbackPath: $ringbackPath")
            NativeInterface.setRingback(ringbackPath)
        }
    }

    override fun initialize() : Int {
        return NativeInterface.initialize()
    }

    override fun setLogLevel(level: Int) {
        NativeInterface.setLogLevel(level)
    }

    override fun amrNBCreateEnc() {
        NativeInterface.AmrNBCreateEnc()
    }

    override fun amrNBEncoderInit(mode: Int) {
        NativeInterface.AmrNBEncoderInit(mode)
    }

    override fun setDtxEnabled(enabled: Boolean) {
        NativeInterface.setDtxEnabled(enabled)
    }

    override fun connectToCCP(sipParams: SipParams): Int {
        // Null address, name and secret become empty strings, extId is always empty, and port is
        // passed as it is.
        val ipAddress = sipParams.addr ?: ""
        val port = sipParams.port
        val account = sipParams.sipName ?: ""
        val password = sipParams.sipScret ?: ""
        val extId = ""
        return NativeInterface.connectToCCP(ipAddress, port, account, password, extId)
    }

    override fun disConnectToCCP() : Int {
        return NativeInterface.disConnectToCCP()
    }

    override fun unInitialize() {
        // Runs disconnect, release of the AMR encoder created by amrNBCreateEnc, and uninitialize
        // in sequence. An exception from any step skips the remaining ones and is swallowed.
        try {
            NativeInterface.disConnectToCCP()
            NativeInterface.AmrNBFreeEnc()
            NativeInterface.unInitialize()
        } catch (e: Exception) {}
    }

    override fun makeCall(phoneNumber: String, userData: String?): String? {
        if (!userData.isNullOrEmpty()) {
            // User data reaches the library only when non-empty, and it is set before makeCall is
            // invoked. The fixed 2 and 0 arguments are passed through unchanged.
            NativeInterface.setUserData(2, userData)
        }
        return NativeInterface.makeCall(0, phoneNumber)
    }

    override fun releaseCall(callId: String?, reason: Int): Int {
        return NativeInterface.releaseCall(callId, reason)
    }

    override fun getMuteStatus(): Boolean {
        return NativeInterface.getMuteStatus()
    }

    override fun setMute(mute: Boolean): Int {
        return NativeInterface.setMute(mute)
    }

    override fun sendDTMF(callId: String?, dtmf: Char): Int {
        return NativeInterface.sendDTMF(callId, dtmf)
    }

    override fun getCurrentCall(): String? {
        return NativeInterface.getCurrentCall()
    }

    override fun acceptCall(callId: String?): Int {
        return NativeInterface.acceptCall(callId)
    }

    override fun enableLoudsSpeaker(enable: Boolean): Int {
        return NativeInterface.enableLoudsSpeaker(enable)
    }

    override fun getLoudsSpeakerStatus(): Boolean {
        return NativeInterface.getLoudsSpeakerStatus()
    }
}

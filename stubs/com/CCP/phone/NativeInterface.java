package com.CCP.phone;

import android.content.Context;

import com.welberen.callsdk.constant.CallEvent;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the native SIP/media engine, which can't be had here: no SIP, no media, no network.
 * It keeps the engine's state and reports its events as the engine would, on its own thread, through
 * the object and method given to setCallBackParams. Registration always succeeds for a non-empty
 * account and password; the far end of every call rings and answers at once.
 */
public final class NativeInterface {

    private static final long EVENT_DELAY_MS = 100;

    private static final ExecutorService engineThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "NativeInterface-engine");
        thread.setDaemon(true);
        return thread;
    });

    private static boolean loaded;
    private static boolean initialized;
    private static boolean registered;
    private static String currentCall;
    private static int callCount;
    private static boolean mute;
    private static boolean loudSpeaker;
    private static String ringback;
    private static String userData;
    private static Context audioContext;
    private static Object callbackObject;
    private static Method callbackMethod;
    /** The digits the far end of the current call has received. */
    private static final StringBuilder dtmfSent = new StringBuilder();

    private NativeInterface() {}

    public static synchronized void init() {
        loaded = true;
    }

    public static synchronized int initialize() {
        if (!loaded) {
            return -1;
        }
        initialized = true;
        return 0;
    }

    public static synchronized void unInitialize() {
        initialized = false;
        registered = false;
        currentCall = null;
        mute = false;
        loudSpeaker = false;
    }

    public static synchronized void setCallBackParams(Object object, String methodName, String signature) {
        try {
            callbackMethod = object.getClass().getDeclaredMethod(methodName, int.class, String.class, byte[].class, int.class);
            callbackMethod.setAccessible(true);
            callbackObject = object;
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("no method " + methodName + signature, e);
        }
    }

    public static synchronized void setAudioContext(Context context) {
        audioContext = context;
    }

    public static synchronized void setRingback(String path) {
        ringback = path;
    }

    public static void setLogLevel(int level) {}

    public static void setTraceFlag(boolean flag) {}

    public static void SetStunServer(String server) {}

    public static void setDtxEnabled(boolean enabled) {}

    public static void AmrNBCreateEnc() {}

    public static void AmrNBEncoderInit(int mode) {}

    public static void AmrNBFreeEnc() {}

    public static synchronized int connectToCCP(String ip, int port, String account, String password, String extId) {
        if (!initialized) {
            return -1;
        }
        registered = !account.isEmpty() && !password.isEmpty();
        report(CallEvent.REGISTER, null, registered ? CallEvent.REGISTER_OK : 401);
        return 0;
    }

    public static synchronized int disConnectToCCP() {
        if (!registered) {
            return -1;
        }
        registered = false;
        report(CallEvent.UNREGISTER, null, 0);
        return 0;
    }

    public static synchronized void setUserData(int type, String data) {
        userData = data;
    }

    public static synchronized String makeCall(int callType, String number) {
        if (!initialized || !registered || currentCall != null || number == null || number.isEmpty()) {
            return null;
        }
        String callId = "call-" + (++callCount);
        currentCall = callId;
        dtmfSent.setLength(0);
        report(CallEvent.CALL_PROCEEDING, callId, 0);
        report(CallEvent.CALL_ALERTING, callId, 0);
        report(CallEvent.CALL_ANSWERED, callId, 0);
        return callId;
    }

    public static synchronized int releaseCall(String callId, int reason) {
        if (callId == null || !callId.equals(currentCall)) {
            return -1;
        }
        currentCall = null;
        report(CallEvent.CALL_RELEASED, callId, 0);
        return 0;
    }

    public static synchronized int acceptCall(String callId) {
        return -1; // the stand-in has no incoming calls
    }

    public static synchronized int sendDTMF(String callId, char code) {
        if (callId == null || !callId.equals(currentCall)) {
            return -1;
        }
        dtmfSent.append(code);
        return 0;
    }

    public static synchronized String getDtmfSent() {
        return dtmfSent.toString();
    }

    public static synchronized String getCurrentCall() {
        return currentCall;
    }

    public static synchronized int setMute(boolean muted) {
        mute = muted;
        return 0;
    }

    public static synchronized boolean getMuteStatus() {
        return mute;
    }

    public static synchronized int enableLoudsSpeaker(boolean enable) {
        loudSpeaker = enable;
        return 0;
    }

    public static synchronized boolean getLoudsSpeakerStatus() {
        return loudSpeaker;
    }

    private static void report(int event, String id, int state) {
        Object target = callbackObject;
        Method method = callbackMethod;
        if (target == null) {
            return;
        }
        engineThread.execute(() -> {
            try {
                TimeUnit.MILLISECONDS.sleep(EVENT_DELAY_MS);
                method.invoke(target, event, id, null, state);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}

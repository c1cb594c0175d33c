/*
 * Passes error messages unchanged to Android's logcat under the caller's tag.
 */
package com.brinofen.phone.core.voice.util;

import android.util.Log;

/**
 * 语音模块日志
 */
public class Log4Util {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

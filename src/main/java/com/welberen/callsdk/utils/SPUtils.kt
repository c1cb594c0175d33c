/*
 * Keeps SDK values in one private SharedPreferences file keyed by string. put picks the typed
 * setter from the value's runtime type and stores anything else as its toString text.
 */
package com.welberen.callsdk.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * SDK 的本地存储（SharedPreferences），使用前须先 init
 */
object SPUtils {

    private const val FILE_NAME = "callsdk_sp"

    /**
     * Any access before init throws UninitializedPropertyAccessException, because sp is lateinit.
     */
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        sp = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    fun put(key: String, value: Any) {
        val editor = sp.edit()
        when (value) {
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        // apply writes to disk asynchronously, but the new value is visible to readers at once.
        editor.apply()
    }

    fun getString(key: String, defValue: String): String = sp.getString(key, defValue) ?: defValue

    fun getInt(key: String, defValue: Int): Int = sp.getInt(key, defValue)

    fun clear() {
        sp.edit().clear().apply()
    }
}

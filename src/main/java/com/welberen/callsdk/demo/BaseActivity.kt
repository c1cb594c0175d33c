/*
 * Base screen that registers each created activity with DemoApplication's list and removes it on
 * destroy, so the application can later finish them all together.
 */
package com.welberen.callsdk.demo

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * 基础Activity，自动管理Activity栈
 */
open class BaseActivity : AppCompatActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DemoApplication.instance?.addActivity(this)
    }
    
    override fun onDestroy() {
        super.onDestroy()
        DemoApplication.instance?.removeActivity(this)
    }
}

/*
 * Application that publishes itself through instance and keeps a list of live activities, which
 * BaseActivity adds to and removes from, so finishAllActivities can close them in one call.
 */
package com.welberen.callsdk.demo

import android.app.Activity
import android.app.Application

/**
 * Demo应用类，用于管理Application级别的资源
 */
class DemoApplication : Application() {
    
    companion object {
        @JvmStatic
        var instance: DemoApplication? = null
            private set
    }
    
    // 用于存储当前活动的Activity
    private val activityStack = mutableListOf<Activity>()
    
    override fun onCreate() {
        super.onCreate()
        // instance stays null until this runs, and the safe calls in BaseActivity skip
        // registration before then.
        instance = this
    }
    
    /**
     * 添加Activity到栈中
     */
    fun addActivity(activity: Activity) {
        activityStack.add(activity)
    }
    
    /**
     * 从栈中移除Activity
     */
    fun removeActivity(activity: Activity) {
        activityStack.remove(activity)
    }
    
    /**
     * 结束所有Activity
     */
    fun finishAllActivities() {
        activityStack.forEach { it.finish() }
        activityStack.clear()
    }
}

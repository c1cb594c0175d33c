/*
 * launch is also used by AppStartTest: it asks the package manager for the launch intent and
 * builds that activity class up to a visible state. start only prints and saves a file; it asserts
 * nothing, so it passes as long as the app starts.
 */
package com.welberen.callsdk.demo

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView


import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * Starts the app under Robolectric as Android would: the application named in the manifest, then
 * the activity its launcher intent names. Saves a screenshot to target/screenshots/start.png and
 * prints the texts on the screen. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val activity = launch()
        // Shows the callsdk.server system property, or says that the activity's own literal is
        // used when the property is unset.
        println("server: " + System.getProperty("callsdk.server", "(the literal in LoginActivity)"))
        println("application: " + DemoApplication.instance)
        println("activity: " + activity.javaClass.name)
        printTexts(activity.window.decorView)
        println("screenshot: " + screenshot(activity, "start").absolutePath)
    }

    companion object {
        fun launch(): Activity {
            val context = RuntimeEnvironment.getApplication()
            // Both non-null assertions fail the run if the manifest declares no launcher activity.
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
            // setup runs create, start, postCreate, resume and visible, so the views are laid out
            // before they are read or drawn.
            return Robolectric.buildActivity(activityClass, intent).setup().get()
        }

        fun screenshot(activity: Activity, name: String): File {
            val view = activity.window.decorView
            // The size comes from the laid-out decor view; at 360 by 640 dp and xhdpi, a
            // full-screen view gives 720 by 1280 pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, and missing parent directories are
            // created first.
            val file = File("target/screenshots/$name.png")
            file.parentFile!!.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return file
        }

        private fun printTexts(view: View) {
            // A view that is not visible skips its whole subtree.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && (view.text.isNotEmpty() || view.hint != null)) {
                // An empty text prints the hint in parentheses, so an empty field hinted Account
                // prints (Account); a view with neither text nor hint is skipped.
                println("  " + view.javaClass.simpleName + ": " + view.text.ifEmpty { "(" + view.hint + ")" })
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
            }
        }
    }
}

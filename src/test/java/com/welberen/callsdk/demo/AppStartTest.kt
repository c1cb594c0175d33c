/*
 * Robolectric tests of the demo app. The launcher must open LoginActivity with
 * DemoApplication.instance set and the login view shown. finishAllActivities must finish only
 * activities that are still alive. Each listed layout must hold every listed id with the expected
 * view type.
 */
package com.welberen.callsdk.demo

import android.view.View
import android.widget.Chronometer
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherOpensLoginWithTheApplicationSet() {
        val activity = AppStart.launch()

        assertTrue(activity is LoginActivity)
        // The application object must be the same one Robolectric created.
        assertSame(RuntimeEnvironment.getApplication(), DemoApplication.instance)
        // isShown also requires every ancestor to be visible, not just the view itself.
        assertTrue(activity.findViewById<View>(R.id.re_login).isShown)
    }

    @Test
    fun finishAllActivitiesFinishesTheTrackedOnesOnly() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val dial = Robolectric.buildActivity(DialActivity::class.java).setup()
        val destroyed = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // This third activity goes through pause, stop and destroy, so it no longer counts as a
        // live activity when finishAllActivities runs.
        destroyed.pause().stop().destroy()

        DemoApplication.instance!!.finishAllActivities()

        assertTrue(login.get().isFinishing)
        assertTrue(dial.get().isFinishing)
        // A destroyed activity must not report finishing, so only the two live activities are
        // expected to be finished by the call.
        assertFalse(destroyed.get().isFinishing)
    }

    @Test
    fun layoutsHoldEveryViewTheCodeLooksUp() {
        // Any launched activity's inflater works here; inflating with a null parent applies no
        // layout parameters from a parent.
        val inflater = AppStart.launch().layoutInflater
        // check inflates the layout and asserts that each id resolves to an instance of the given
        // type. A missing id yields null, which isInstance rejects, and the failure message names
        // the expected class.
        fun check(layout: Int, vararg views: Pair<Int, Class<out View>>) {
            val root = inflater.inflate(layout, null)
            for ((id, type) in views) {
                assertTrue(type.simpleName, type.isInstance(root.findViewById(id)))
            }
        }
        // The call layout must provide a RelativeLayout, two LinearLayouts, a Chronometer, an
        // ImageButton and six TextViews under these ids.
        check(R.layout.callsdk_activity_call, R.id.activity_main to RelativeLayout::class.java,
            R.id.tv_contact_phone to TextView::class.java, R.id.tv_call_durtion_phone to TextView::class.java,
            R.id.ibtn_hang_up_am to ImageButton::class.java, R.id.tv_mute_am to TextView::class.java,
            R.id.tv_dail_am to TextView::class.java, R.id.tv_speaker_am to TextView::class.java,
            R.id.ll_dail_layout to LinearLayout::class.java, R.id.tv_hidden_dail to TextView::class.java,
            R.id.ll_option_am to LinearLayout::class.java, R.id.chronometer_am to Chronometer::class.java)
        // The key, call, delete and keyboard ids only need to exist, since View matches any view;
        // the toolbar, the number field and one ImageView are type-checked, and the toolbar must
        // be the AndroidX Toolbar.
        check(R.layout.callsdk_activity_dial, R.id.toolbar to Toolbar::class.java,
            R.id.call_dialplate_edittext_phonenum to EditText::class.java, R.id.call_dialNum0 to View::class.java,
            R.id.call_dialNum1 to View::class.java, R.id.call_dialNum2 to View::class.java, R.id.call_dialNum3 to View::class.java,
            R.id.call_dialNum4 to View::class.java, R.id.call_dialNum5 to View::class.java, R.id.call_dialNum6 to View::class.java,
            R.id.call_dialNum7 to View::class.java, R.id.call_dialNum8 to View::class.java, R.id.call_dialNum9 to View::class.java,
            R.id.call_dialNum_star to View::class.java, R.id.call_dialNum_jing to View::class.java,
            R.id.call_dial_call to View::class.java, R.id.call_dial_delete_btn to View::class.java,
            R.id.keyboard_fold_btn to View::class.java, R.id.keyboard_layout to View::class.java,
            R.id.iv_keyboard_expand to ImageView::class.java)
        // The settings layout needs the AndroidX toolbar, two LinearLayouts, two TextViews and two
        // RecyclerViews.
        check(R.layout.activity_call_settings, R.id.toolbar to Toolbar::class.java,
            R.id.ll_enterprise_setting to LinearLayout::class.java, R.id.ll_enterprise_group_setting to LinearLayout::class.java,
            R.id.tv_current_number to TextView::class.java, R.id.tv_current_group to TextView::class.java,
            R.id.rv_display_numbers to RecyclerView::class.java, R.id.rv_number_groups to RecyclerView::class.java)
        // re_login is checked as a ConstraintLayout, so turning it into a Button would fail this
        // test.
        check(R.layout.activity_login, R.id.et_account to EditText::class.java, R.id.et_password to EditText::class.java,
            R.id.iv_clear_account to ImageView::class.java, R.id.iv_clear_pass to ImageView::class.java,
            R.id.re_login to ConstraintLayout::class.java, R.id.tv_loging to TextView::class.java,
            R.id.pv_loging to ProgressBar::class.java)
        check(R.layout.item_display_number, R.id.tv_number to TextView::class.java,
            R.id.tv_location to TextView::class.java, R.id.iv_selected to ImageView::class.java)
        // iv_selected appears in both item layouts; ids only need to be unique within a layout,
        // and each layout is checked on its own.
        check(R.layout.item_number_group, R.id.tv_group_name to TextView::class.java, R.id.iv_selected to ImageView::class.java)
    }
}

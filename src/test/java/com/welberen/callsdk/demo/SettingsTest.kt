/*
 * Tests CallSettingsActivity, opened from DialActivity's toolbar once the agent config has
 * arrived. The test picks a display number or a number group, confirms, and reads the saved choice
 * back from the server through serverCallConfig. It also covers the adapter on its own, the
 * activity without a usable config, and AgentConfig surviving a Parcel.
 */
package com.welberen.callsdk.demo

import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.welberen.callsdk.CallSDK
import com.welberen.callsdk.bean.AgentCallConfig
import com.welberen.callsdk.bean.AgentConfig
import com.welberen.callsdk.bean.DisplayNumber
import com.welberen.callsdk.demo.adapter.DisplayNumberAdapter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest : PlatformTest() {

    /** Waits for the settings item that the agent config brings, and taps it. */
    private fun openSettings(dial: DialActivity, beforeTap: () -> Unit = {}): CallSettingsActivity {
        val toolbar = dial.findViewById<Toolbar>(R.id.toolbar)
        // The settings item appears only after the agent config loads, and it loads
        // asynchronously.
        waitFor("settings item") { toolbar.menu.findItem(R.id.menu_settings) != null }
        // Runs between the item appearing and the tap. confirmWithoutANumberListAsksForOne uses it
        // to log out, so that the list request fails.
        beforeTap()
        toolbar.menu.performIdentifierAction(R.id.menu_settings, 0)
        val intent = shadowOf(dial).nextStartedActivity
        assertEquals(CallSettingsActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(CallSettingsActivity::class.java, intent).setup().get()
    }

    private fun rows(settings: CallSettingsActivity, list: Int): RecyclerView {
        val recycler = settings.findViewById<RecyclerView>(list)
        waitFor("list") { recycler.adapter != null }
        // Robolectric lays nothing out on its own. Measuring and laying out at 720x1280 makes the
        // RecyclerView create and attach its rows, so getChildAt finds them. childCount counts
        // only attached rows.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 720, 1280)
        return recycler
    }

    /**
     * A row counts as selected when its check mark is visible.
     */
    private fun marked(row: View) = row.findViewById<View>(R.id.iv_selected).visibility == View.VISIBLE

    private fun confirm(settings: CallSettingsActivity) =
        settings.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_confirm, 0)

    @Test
    fun callerNumberIsPickedAndStoredOnTheServer() {
        val settings = openSettings(dialAfterLogin())
        val config = settings.intent.getParcelableExtra<AgentConfig>(CallSettingsActivity.EXTRA_AGENT_CONFIG)!!
        assertEquals("agent-1", config._id)
        // agent-1's strategy is enterprise, so the display number list is the one filled.
        assertEquals(listOf("enterprise"), config.agentCallConfig!!.callerStrategy)

        val list = rows(settings, R.id.rv_display_numbers)
        assertEquals(3, list.childCount)
        // The number the agent already uses is marked when the screen opens.
        assertTrue(marked(list.getChildAt(0)))
        assertEquals("上海 上海", list.getChildAt(0).findViewById<TextView>(R.id.tv_location).text.toString())
        list.getChildAt(2).performClick()
        // Tapping a row updates the header at once, before confirm.
        assertEquals("当前外显号码: 01080000003", settings.findViewById<TextView>(R.id.tv_current_number).text.toString())
        confirm(settings)

        waitFor("saved") { settings.isFinishing }
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast())
        // Reads the value back from the server with the current session, so it proves the choice
        // was stored there.
        assertEquals("01080000003", serverCallConfig("agent-1").getString("selectNumber"))
    }

    @Test
    fun confirmWithoutANumberListAsksForOne() {
        // Logging out before the tap makes the number list request fail. Confirm then has no list
        // and no selection.
        val settings = openSettings(dialAfterLogin()) { CallSDK.logout() }
        waitFor("list failure") { ShadowToast.getTextOfLatestToast()?.startsWith("加载外显号码列表失败") == true }

        confirm(settings)

        assertEquals("请选择外显号码", ShadowToast.getTextOfLatestToast())
        assertTrue(!settings.isFinishing)
    }

    @Test
    fun withNoSelectionARowWithoutANumberIsNotMarked() {
        // The row has no number and the selection is null. Two nulls must not count as a match, so
        // the mark stays hidden.
        val adapter = DisplayNumberAdapter(listOf(DisplayNumber(id = "dn-9")), null) {}
        // The FrameLayout only serves as the parent for inflation; 0 is the view type.
        val holder = adapter.createViewHolder(android.widget.FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.bindViewHolder(holder, 0)
        assertEquals(View.GONE, holder.ivSelected.visibility)
    }

    @Test
    fun numberGroupIsStoredByIdAndByName() {
        // agent2 uses number groups, so rv_number_groups is the list that gets filled.
        val settings = openSettings(dialAfterLogin("agent2@demo", "Demo@5678"))
        val list = rows(settings, R.id.rv_number_groups)
        assertEquals("当前号码组: 上海号码组", settings.findViewById<TextView>(R.id.tv_current_group).text.toString())
        assertTrue(marked(list.getChildAt(0)))

        list.getChildAt(1).performClick()
        confirm(settings)

        waitFor("saved") { settings.isFinishing }
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast())
        // Polls the server until the group name is stored, then checks that the id stored with it
        // belongs to the same row.
        waitFor("both stored") { serverCallConfig("agent-2").optString("numberGroupName") == "北京号码组" }
        assertEquals("group-bj", serverCallConfig("agent-2").getString("numberGroup"))
    }

    @Test
    fun settingsWithoutACompleteConfigToastAndClose() {
        // With no extra at all, the activity shows a toast and finishes.
        val none = Robolectric.buildActivity(CallSettingsActivity::class.java).setup().get()
        assertEquals("未获取到配置信息", ShadowToast.getTextOfLatestToast())
        assertTrue(none.isFinishing)

        // An AgentConfig whose call config is null counts as incomplete.
        val intent = Intent().putExtra(CallSettingsActivity.EXTRA_AGENT_CONFIG, AgentConfig("agent-1", null))
        val incomplete = Robolectric.buildActivity(CallSettingsActivity::class.java, intent).setup().get()
        assertEquals("配置信息不完整", ShadowToast.getTextOfLatestToast())
        assertTrue(incomplete.isFinishing)
    }

    @Test
    fun agentConfigSurvivesTheParcel() {
        val config = AgentConfig("agent-1", AgentCallConfig(callerStrategy = listOf("enterpriseGroup"), numberGroup = "group-sh", restTime = 30))
        val intent = Intent().putExtra(CallSettingsActivity.EXTRA_AGENT_CONFIG, config)
        // Writes the whole intent to a Parcel and reads it back. AgentConfig and its nested
        // AgentCallConfig go through their Parcelable code, and assertEquals relies on equals
        // comparing every field, the list and restTime included.
        val parcel = android.os.Parcel.obtain()
        intent.writeToParcel(parcel, 0)
        // The Parcel must be rewound to position 0 before reading, or createFromParcel would start
        // at the end of the data.
        parcel.setDataPosition(0)
        val copy = Intent.CREATOR.createFromParcel(parcel).getParcelableExtra<AgentConfig>(CallSettingsActivity.EXTRA_AGENT_CONFIG)
        assertEquals(config, copy)
    }
}

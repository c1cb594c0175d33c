/*
 * Lets a call agent choose an outbound caller number, or a caller number group, based on the
 * AgentConfig passed in the launching intent. onCreate binds the views and sets up the toolbar,
 * then loadConfig reads the caller strategy from the agent's call config. It shows one of two
 * sections and asks CallSDK for the matching list. List callbacks are posted to the main thread,
 * where they build a RecyclerView adapter and keep selectedNumber or selectedNumberGroupId and the
 * header text in step with taps. The confirm menu item exists only once a section is visible; it
 * reads the choice back from the adapter, sends it to CallSDK and closes the screen on success.
 */
package com.welberen.callsdk.demo

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welberen.callsdk.CallSDK
import com.welberen.callsdk.bean.AgentConfig
import com.welberen.callsdk.bean.DisplayNumber
import com.welberen.callsdk.bean.NumberGroup
import com.welberen.callsdk.bean.NumberGroupListResponse
import com.welberen.callsdk.demo.adapter.DisplayNumberAdapter
import com.welberen.callsdk.demo.adapter.NumberGroupAdapter
import com.welberen.callsdk.listener.AgentConfigListener
import com.welberen.callsdk.listener.DisplayNumberListListener
import com.welberen.callsdk.listener.NumberGroupListListener
import com.welberen.callsdk.utils.Loger

/**
 * 呼出设置Activity
 * 提供外显号码设置等功能
 */
class CallSettingsActivity : BaseActivity() {
    
    /**
     * At most one of these two containers is made visible by loadConfig, and that visibility later
     * decides whether the confirm item is inflated and which save method runs.
     */
    private lateinit var llEnterpriseSetting: LinearLayout
    private lateinit var llEnterpriseGroupSetting: LinearLayout
    private lateinit var tvCurrentNumber: TextView
    private lateinit var tvCurrentGroup: TextView
    private lateinit var rvDisplayNumbers: RecyclerView
    private lateinit var rvNumberGroups: RecyclerView
    
    /**
     * Read once from the intent in onCreate; loadConfig closes the screen when it is null.
     */
    private var agentConfig: AgentConfig? = null
    /**
     * Seeded from the config's selectNumber, then replaced on each tap by the item's number, or by
     * its id when the number is null.
     */
    private var selectedNumber: String? = null
    /**
     * Seeded from the config's numberGroup, then replaced by the tapped group's id.
     */
    private var selectedNumberGroupId: String? = null
    
    // 存储Adapter实例，便于在确定按钮中使用
    private var numberGroupAdapter: NumberGroupAdapter? = null
    /**
     * Both adapters stay null until a list callback succeeds with a non-empty list; the save
     * methods read the final selection from them, so a confirm before then gets the "please
     * select" toast.
     */
    private var displayNumberAdapter: DisplayNumberAdapter? = null
    
    companion object {
        /**
         * The launcher must put a Parcelable AgentConfig under this key.
         */
        const val EXTRA_AGENT_CONFIG = "extra_agent_config"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_settings)
        
        // 获取Agent配置信息
        agentConfig = intent.getParcelableExtra(EXTRA_AGENT_CONFIG)
        
        // Views must be bound before loadConfig sets their visibility and text, and before the
        // menu callback reads them.
        initViews()
        setupToolbar()
        loadConfig()
    }

    /**
     * 初始化视图
     */
    private fun initViews() {
        llEnterpriseSetting = findViewById(R.id.ll_enterprise_setting)
        llEnterpriseGroupSetting = findViewById(R.id.ll_enterprise_group_setting)
        tvCurrentNumber = findViewById(R.id.tv_current_number)
        tvCurrentGroup = findViewById(R.id.tv_current_group)
        rvDisplayNumbers = findViewById(R.id.rv_display_numbers)
        rvNumberGroups = findViewById(R.id.rv_number_groups)
        
        // 设置 RecyclerView
        rvDisplayNumbers.layoutManager = LinearLayoutManager(this)
        rvNumberGroups.layoutManager = LinearLayoutManager(this)
    }

    /**
     * 设置Toolbar
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The navigation icon closes the screen without saving.
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    /**
     * 加载配置
     */
    private fun loadConfig() {
        // A missing config or call config shows a toast and closes the screen; finish does not
        // stop this method, so each case returns.
        if (agentConfig == null) {
            Toast.makeText(this, "未获取到配置信息", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        val config = agentConfig!!
        val callConfig = config.agentCallConfig
        if (callConfig == null) {
            Toast.makeText(this, "配置信息不完整", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        val callerStrategy = callConfig.callerStrategy
        // With no strategy both sections stay hidden, so no confirm item is inflated and nothing
        // can be picked.
        if (callerStrategy.isNullOrEmpty()) {
            return
        }
        
        // 根据 callerStrategy 判断是外显号码还是号码组
        when {
            // The strategy is matched by substring, and only the first matching branch of the when
            // runs, so at most one section is shown.
            callerStrategy.contains("enterprise") -> {
                // 配置的是外显号码
                selectedNumber = callConfig.selectNumber
                Loger.dTag("CallSettingsActivity", "配置的是外显号码: ${selectedNumber}")
                llEnterpriseSetting.visibility = View.VISIBLE
                // Re-runs onCreateOptionsMenu now that the section is visible, so the confirm item
                // appears.
                invalidateOptionsMenu() // 触发菜单创建/更新
                // Shows the raw configured value at once; the list callback may replace it with
                // the matching entry's number.
                tvCurrentNumber.text = "当前外显号码: ${selectedNumber ?: "未设置"}"
                loadDisplayNumberList()
            }
            callerStrategy.contains("enterpriseGroup") -> {
                // 配置的是外显号码组
                val numberGroupId = callConfig.numberGroup
                selectedNumberGroupId = numberGroupId
                Loger.dTag("CallSettingsActivity", "配置的是外显号码组: ${numberGroupId}")
                llEnterpriseGroupSetting.visibility = View.VISIBLE
                invalidateOptionsMenu() // 触发菜单创建/更新
                // Shows the raw group id until the list arrives and the id can be mapped to a
                // group name.
                tvCurrentGroup.text = "当前号码组: ${numberGroupId ?: "未设置"}"
                loadNumberGroupList()
            }
        }
    }

    /**
     * 加载号码组列表
     */
    private fun loadNumberGroupList() {
        // Every callback posts to the main looper, so the view updates run on the UI thread
        // whichever thread the SDK calls back on.
        CallSDK.queryNumberGroupList(-1, 999, object : NumberGroupListListener {
            override fun onSuccess(response: NumberGroupListResponse?) {
                Handler(Looper.getMainLooper()).post {
                    val groupList = response?.list ?: emptyList()
                    
                    // A null or empty response returns before an adapter is set, so
                    // numberGroupAdapter stays null and confirm will ask for a group.
                    if (groupList.isEmpty()) {
                        Toast.makeText(this@CallSettingsActivity, "暂无号码组", Toast.LENGTH_SHORT).show()
                        return@post
                    }
                    
                    // 找到当前选中的号码组并更新显示
                    if (selectedNumberGroupId != null) {
                        // Example: id "g2" with an entry {id "g2", groupName "Sales"} shows
                        // "Sales"; the same entry with a null name shows "g2"; no entry with that
                        // id shows "未设置".
                        val currentGroup = groupList.find { it.id == selectedNumberGroupId }
                        val displayName = currentGroup?.groupName ?: currentGroup?.id ?: "未设置"
                        tvCurrentGroup.text = "当前号码组: $displayName"
                    }
                    
                    // 设置适配器
                    numberGroupAdapter = NumberGroupAdapter(
                        groupList,
                        selectedNumberGroupId
                    ) { group: NumberGroup ->
                        // 点击item仅更新当前选中的号码组
                        selectedNumberGroupId = group.id
                        // The tap handler only updates the activity field and header; the saved
                        // value comes from the adapter's own getters.
                        val displayName = group.groupName ?: group.id ?: "未设置"
                        tvCurrentGroup.text = "当前号码组: $displayName"
                        Loger.dTag("CallSettingsActivity", "选中号码组: ${group.groupName}, id: ${group.id}")
                    }
                    
                    rvNumberGroups.adapter = numberGroupAdapter
                    rvNumberGroups.isNestedScrollingEnabled = false
                }
            }

            // Failure only informs the user; the section stays visible with the header from
            // loadConfig and no adapter.
            override fun onFailed(errorMsg: String?) {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(this@CallSettingsActivity, "加载号码组列表失败: $errorMsg", Toast.LENGTH_SHORT).show()
                    Loger.eTag("CallSettingsActivity", "加载号码组列表失败: $errorMsg")
                }
            }
        })
    }

    /**
     * 加载外显号码列表
     */
    private fun loadDisplayNumberList() {
        CallSDK.queryDisplayNumberList(object : DisplayNumberListListener {
            override fun onSuccess(numbers: List<DisplayNumber>?) {
                Handler(Looper.getMainLooper()).post {
                    val numberList = numbers ?: emptyList()
                    
                    // As with groups, an empty list leaves displayNumberAdapter null, so confirm
                    // prompts for a number.
                    if (numberList.isEmpty()) {
                        Toast.makeText(this@CallSettingsActivity, "暂无外显号码", Toast.LENGTH_SHORT).show()
                        return@post
                    }
                    
                    // 找到当前已设置的外显号码并更新显示
                    if (selectedNumber != null) {
                        // Matches on number or id because the stored value may be either. Example:
                        // stored "a1" with an entry {id "a1", number "4001"} shows "4001"; no
                        // match keeps showing "a1".
                        val currentDisplayNumber = numberList.find { 
                            it.number == selectedNumber || it.id == selectedNumber 
                        }
                        val displayText = currentDisplayNumber?.number ?: selectedNumber
                        tvCurrentNumber.text = "当前外显号码: $displayText"
                    }
                    
                    // 设置适配器
                    displayNumberAdapter = DisplayNumberAdapter(
                        numberList,
                        selectedNumber,
                        { number: DisplayNumber ->
                            // 点击item仅更新当前选中的外显号码
                            selectedNumber = number.number ?: number.id
                            // Example: tapping {number null, id "a1"} stores and shows "a1".
                            val displayText = number.number ?: number.id ?: "未设置"
                            tvCurrentNumber.text = "当前外显号码: $displayText"
                            Loger.dTag("CallSettingsActivity", "选中外显号码: ${number.number}, id: ${number.id}")
                        }
                    )
                    
                    rvDisplayNumbers.adapter = displayNumberAdapter
                }
            }

            // Failure leaves the header from loadConfig and no adapter.
            override fun onFailed(errorMsg: String?) {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(this@CallSettingsActivity, "加载外显号码列表失败: $errorMsg", Toast.LENGTH_SHORT).show()
                    Loger.eTag("CallSettingsActivity", "加载外显号码列表失败: $errorMsg")
                }
            }
        })
    }

    /**
     * Always returns true, but the confirm item is inflated only when a section is visible; this
     * runs again after each invalidateOptionsMenu call.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (llEnterpriseSetting.visibility == View.VISIBLE || llEnterpriseGroupSetting.visibility == View.VISIBLE) {
            menuInflater.inflate(R.menu.menu_call_settings, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_confirm) {
            // The number section is checked first, so one click runs exactly one save method.
            if (llEnterpriseSetting.visibility == View.VISIBLE) {
                saveSelectNumber()
            } else if (llEnterpriseGroupSetting.visibility == View.VISIBLE) {
                saveNumberGroup()
            }
            return true
        }

        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    /**
     * 保存外显号码设置
     */
    private fun saveSelectNumber() {
        // Both an agent id and a selection must be present; each missing piece gets its own toast
        // and stops the save.
        val agentId = agentConfig?._id
        // The value is read from the adapter, not from selectedNumber.
        val selectNumber = displayNumberAdapter?.getSelectedNumber()
        
        if (agentId.isNullOrEmpty()) {
            Toast.makeText(this, "无法获取座席ID", Toast.LENGTH_SHORT).show()
            return
        }
        
        if (selectNumber.isNullOrEmpty()) {
            Toast.makeText(this, "请选择外显号码", Toast.LENGTH_SHORT).show()
            return
        }

        // Success closes the screen; failure keeps it open so the user can pick again and retry.
        CallSDK.updateAgentSelectNumber(selectNumber, object : AgentConfigListener {
            override fun onSuccess(agentConfig: AgentConfig?) {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(this@CallSettingsActivity, "设置成功", Toast.LENGTH_SHORT).show()
                    Loger.dTag("CallSettingsActivity", "更新外显号码成功")
                    // 设置成功后返回主页面
                    finish()
                }
            }

            override fun onFailed(errorMsg: String?) {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(this@CallSettingsActivity, "设置失败: $errorMsg", Toast.LENGTH_SHORT).show()
                    Loger.eTag("CallSettingsActivity", "更新外显号码失败: $errorMsg")
                }
            }
        })
    }

    /**
     * 保存号码组设置
     */
    private fun saveNumberGroup() {
        val agentId = agentConfig?._id
        // The id and the name both come from the adapter's current selection.
        val numberGroupId = numberGroupAdapter?.getSelectedGroupId()
        // May be null; it is passed as-is to the by-name update.
        val numberGroupName = numberGroupAdapter?.getSelectedGroupName()
        
        if (agentId.isNullOrEmpty()) {
            Toast.makeText(this, "无法获取座席ID", Toast.LENGTH_SHORT).show()
            return
        }
        
        if (numberGroupId.isNullOrEmpty()) {
            Toast.makeText(this, "请选择号码组", Toast.LENGTH_SHORT).show()
            return
        }

        // 按名称更新的结果不做处理
        CallSDK.updateAgentNumberGroupByName(numberGroupName, object : AgentConfigListener {
            override fun onSuccess(agentConfig: AgentConfig?) {
            }

            override fun onFailed(errorMsg: String?) {
            }
        })
        
        // Only this by-id request drives the toast and closing. Both requests are sent back to
        // back, and nothing orders their replies.
        CallSDK.updateAgentNumberGroupById(numberGroupId, object : AgentConfigListener {
            override fun onSuccess(agentConfig: AgentConfig?) {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(this@CallSettingsActivity, "设置成功", Toast.LENGTH_SHORT).show()
                    Loger.dTag("CallSettingsActivity", "更新号码组成功")
                    // 设置成功后返回主页面
                    finish()
                }
            }

            // Failure leaves the screen open for another attempt.
            override fun onFailed(errorMsg: String?) {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(this@CallSettingsActivity, "设置失败: $errorMsg", Toast.LENGTH_SHORT).show()
                    Loger.eTag("CallSettingsActivity", "更新号码组失败: $errorMsg")
                }
            }
        })
    }
}

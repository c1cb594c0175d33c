/*
 * Lists number groups in a RecyclerView with a check mark on the selected group. The selected id
 * and name start from the constructor values. Each row tap replaces both, rebinds every row, and
 * then calls the caller's callback. The two getters read the current pair back.
 */
package com.welberen.callsdk.demo.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welberen.callsdk.bean.NumberGroup
import com.welberen.callsdk.demo.R

class NumberGroupAdapter(
    private val numberGroups: List<NumberGroup>,
    private val selectedGroupId: String? = null,
    private val selectedGroupName: String? = null,
    private val onItemClick: (NumberGroup) -> Unit
) : RecyclerView.Adapter<NumberGroupAdapter.ViewHolder>() {

    private var currentSelectedId: String? = selectedGroupId
    private var currentSelectedName: String? = selectedGroupName

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvGroupName: TextView = itemView.findViewById(R.id.tv_group_name)
        val ivSelected: ImageView = itemView.findViewById(R.id.iv_selected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_number_group, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val group = numberGroups[position]

        // 显示groupName，如果为空则显示id
        holder.tvGroupName.text = group.groupName ?: group.id ?: "未命名号码组"

        // 根据id匹配来判断是否选中
        val isSelected = group.id == currentSelectedId
        // Matching is by id only, so two groups with the same id are both marked. If the stored id
        // and a group's id are both null, that group counts as selected.
        holder.ivSelected.visibility = if (isSelected) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener {
            // Id and name are replaced together, so both getters describe the same tapped group
            // even when its name is null.
            currentSelectedId = group.id
            currentSelectedName = group.groupName
            notifyDataSetChanged()
            onItemClick(group)
        }
    }

    override fun getItemCount(): Int = numberGroups.size

    fun getSelectedGroupId(): String? = currentSelectedId
    fun getSelectedGroupName(): String? = currentSelectedName
}

/*
 * Shows a list of display numbers in a RecyclerView, one row per entry with its number, a province
 * and city line, and a check mark on the selected row. The selection starts from the constructor
 * value and is kept in currentSelectedNumber. A row tap replaces it, rebinds every row so only
 * matching rows show the mark, then passes the tapped entry to the caller's callback.
 * getSelectedNumber reads the current selection back.
 */
package com.welberen.callsdk.demo.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welberen.callsdk.bean.DisplayNumber
import com.welberen.callsdk.demo.R

class DisplayNumberAdapter(
    private val numbers: List<DisplayNumber>,
    private val selectedNumber: String? = null,
    private val onItemClick: (DisplayNumber) -> Unit
) : RecyclerView.Adapter<DisplayNumberAdapter.ViewHolder>() {

    private var currentSelectedNumber: String? = selectedNumber

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvNumber: TextView = itemView.findViewById(R.id.tv_number)
        val tvLocation: TextView = itemView.findViewById(R.id.tv_location)
        val ivSelected: ImageView = itemView.findViewById(R.id.iv_selected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_display_number, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val number = numbers[position]

        // 显示号码（优先显示number，如果为空则显示id）
        holder.tvNumber.text = number.number ?: number.id ?: "未知号码"

        // 显示号码属地（省份和城市）
        val locationText = StringBuilder()
        // Province and city are joined by one space only when both are non-empty. For example,
        // province "A" with an empty city gives "A", and when both are empty the unknown-region
        // text is shown.
        if (!number.province.isNullOrEmpty()) {
            locationText.append(number.province)
        }
        if (!number.city.isNullOrEmpty()) {
            if (locationText.isNotEmpty()) {
                locationText.append(" ")
            }
            locationText.append(number.city)
        }
        if (locationText.isEmpty()) {
            locationText.append("未知地区")
        }
        holder.tvLocation.text = locationText.toString()

        // 显示选中状态
        val isSelected = currentSelectedNumber != null && (number.number == currentSelectedNumber || number.id == currentSelectedNumber)
        // A row is marked when either its number or its id equals the stored selection, so an
        // entry stored by id because its number is null is still found. With no selection, no row
        // is marked.
        holder.ivSelected.visibility = if (isSelected) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener {
            // Stores number, or id when number is null, the same fallback the label uses.
            // notifyDataSetChanged then rebinds all rows so the old mark clears before the
            // callback runs.
            currentSelectedNumber = number.number ?: number.id
            notifyDataSetChanged()
            onItemClick(number)
        }
    }

    override fun getItemCount(): Int = numbers.size

    fun getSelectedNumber(): String? = currentSelectedNumber
}

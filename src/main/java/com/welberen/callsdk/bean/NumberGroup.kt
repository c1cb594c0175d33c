/*
 * Immutable record describing one number group; every field is nullable and defaults to null, so a
 * group can be built from any subset of fields.
 */
package com.welberen.callsdk.bean

data class NumberGroup(
    val id: String? = null,
    val accountId: String? = null,
    val numberList: List<String>? = null,
    val strategy: String? = null,
    val createTime: String? = null,
    val createAgent: String? = null,
    val updateTime: String? = null,
    val updateAgent: String? = null,
    val groupName: String? = null,
    val remark: String? = null,
    val city: String? = null,
    val areaCode: String? = null,
    val defaultNumberList: List<String>? = null,
    val overflowGroupId: String? = null
)

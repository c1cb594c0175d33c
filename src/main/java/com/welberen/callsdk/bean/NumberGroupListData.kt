/*
 * Pairs a page of number groups with its paging details; both may be null.
 */
package com.welberen.callsdk.bean

data class NumberGroupListData(
    val list: List<NumberGroup>? = null,
    val page: PageInfo? = null
)

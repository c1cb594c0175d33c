/*
 * Same shape as NumberGroupListData: nullable group list plus nullable paging details.
 */
package com.welberen.callsdk.bean

data class NumberGroupListResponse(
    val list: List<NumberGroup>? = null,
    val page: PageInfo? = null
)

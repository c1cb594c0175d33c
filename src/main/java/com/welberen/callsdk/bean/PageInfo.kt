/*
 * Paging counters for a list result; each is nullable and defaults to null.
 */
package com.welberen.callsdk.bean

data class PageInfo(
    val pageSize: Int? = null,
    val pageNumber: Int? = null,
    val totalPage: Int? = null,
    val total: Int? = null
)

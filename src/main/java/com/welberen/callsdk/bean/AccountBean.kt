/*
 * Holds one optional _id string, which is null unless supplied.
 */
package com.welberen.callsdk.bean

data class AccountBean(val _id: String? = null)

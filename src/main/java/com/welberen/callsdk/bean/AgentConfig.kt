/*
 * Carries an agent id and its call configuration across Parcel boundaries. The Parcel constructor
 * reads the fields in the same order writeToParcel writes them, the string first and then the
 * nested Parcelable, and CREATOR rebuilds instances for Android. Changing only one of the two
 * orders breaks reading.
 */
package com.welberen.callsdk.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 坐席信息及其呼叫配置
 */
data class AgentConfig(
    val _id: String? = null,
    val agentCallConfig: AgentCallConfig? = null
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable(AgentCallConfig::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeParcelable(agentCallConfig, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AgentConfig> {
        override fun createFromParcel(parcel: Parcel): AgentConfig {
            return AgentConfig(parcel)
        }

        override fun newArray(size: Int): Array<AgentConfig?> {
            return arrayOfNulls(size)
        }
    }
}

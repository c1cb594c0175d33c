/*
 * Carries an agent's call configuration as seventeen nullable fields and makes it Parcelable so it
 * can pass through Intents and Bundles. writeToParcel writes the fields in declaration order, and
 * the Parcel constructor reads them back in that same order, so both lists must change together.
 * Boxed Int and Boolean fields go through writeValue and readValue so null survives the round
 * trip. CREATOR rebuilds instances through the Parcel constructor.
 */
package com.welberen.callsdk.bean

import android.os.Parcel
import android.os.Parcelable

data class AgentCallConfig(
    val loginType: List<String>? = null,
    val restTime: Int? = null,
    val numbers: List<String>? = null,
    val numberSelect: Boolean? = null,
    val selectNumber: String? = null,
    val numberGroup: String? = null,
    val sipNumber: String? = null,
    val callerStrategy: List<String>? = null,
    val offlineAnswer: Boolean? = null,
    val autoAnswer: Boolean? = null,
    val autoAnswerTime: Int? = null,
    val rememberMe: Boolean? = null,

    val rememberState: Boolean? = null,

    val initLoginType: String? = null,

    val initStatus: String? = null,

    val callinAnswerType: String? = null,

    val optimizeVoice: Boolean? = null
) : Parcelable {
    /**
     * Reads in exactly the order writeToParcel writes. The cast as? turns a null read, or any
     * value of an unexpected type, into null instead of throwing.
     */
    constructor(parcel: Parcel) : this(
        parcel.createStringArrayList(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.createStringArrayList(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    )

    /**
     * This order is the parcel layout. Inserting a field mid-list shifts every later read unless
     * the constructor gets the same change.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(loginType)
        parcel.writeValue(restTime)
        parcel.writeStringList(numbers)
        parcel.writeValue(numberSelect)
        parcel.writeString(selectNumber)
        parcel.writeString(numberGroup)
        parcel.writeString(sipNumber)
        parcel.writeStringList(callerStrategy)
        parcel.writeValue(offlineAnswer)
        parcel.writeValue(autoAnswer)
        parcel.writeValue(autoAnswerTime)
        parcel.writeValue(rememberMe)
        parcel.writeValue(rememberState)
        parcel.writeString(initLoginType)
        parcel.writeString(initStatus)
        parcel.writeString(callinAnswerType)
        parcel.writeValue(optimizeVoice)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR because the Android framework looks up a static field of that name on
     * Parcelable classes.
     */
    companion object CREATOR : Parcelable.Creator<AgentCallConfig> {
        override fun createFromParcel(parcel: Parcel): AgentCallConfig {
            return AgentCallConfig(parcel)
        }

        /**
         * Returns a null-filled array of the requested size, as Parcelable.Creator expects.
         */
        override fun newArray(size: Int): Array<AgentCallConfig?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Holds one display-number record of nullable fields and makes it Parcelable, so Android can
 * flatten it into a Parcel and rebuild it through CREATOR.
 */
package com.welberen.callsdk.bean

import android.os.Parcel
import android.os.Parcelable

data class DisplayNumber(
    val id: String? = null,
    val status: String? = null,
    val number: String? = null,
    val ivrId: String? = null,
    val province: String? = null,
    val city: String? = null,
    val line: String? = null,
    val lineState: Int? = null,
    val abbreviation: String? = null,
) : Parcelable {
    /**
     * Reads the nine fields in exactly the order writeToParcel writes them; reordering either side
     * would shift every later field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(status)
        parcel.writeString(number)
        parcel.writeString(ivrId)
        parcel.writeString(province)
        parcel.writeString(city)
        parcel.writeString(line)
        // writeValue keeps a null lineState distinct from any number, and the constructor reads it
        // back with readValue and a safe cast to Int.
        parcel.writeValue(lineState)
        parcel.writeString(abbreviation)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DisplayNumber> {
        override fun createFromParcel(parcel: Parcel): DisplayNumber {
            return DisplayNumber(parcel)
        }

        /**
         * Returns an array of the requested size holding only nulls.
         */
        override fun newArray(size: Int): Array<DisplayNumber?> {
            return arrayOfNulls(size)
        }
    }
}

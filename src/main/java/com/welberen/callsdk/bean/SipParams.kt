/*
 * Mutable set of SIP call settings made Parcelable so it can be passed through an Android Parcel.
 * writeToParcel writes the fields into a Parcel, and CREATOR rebuilds an instance from that Parcel
 * through the Parcel constructor.
 */
package com.welberen.callsdk.bean

import android.os.Parcel
import android.os.Parcelable

class SipParams() :Parcelable{
      var callId: String? = null
      var phoneNum: String? = null
      var addr: String? = null
      var port = 0
      var sipScret: String? = null
      var sipName: String? = null
      var userData: String? = null

      /**
       * Reads fields in exactly the order writeToParcel writes them, since a Parcel is read
       * sequentially; reordering either side misassigns values.
       */
      protected constructor(parcel: Parcel) : this() {
            callId = parcel.readString()
            phoneNum = parcel.readString()
            addr = parcel.readString()
            port = parcel.readInt()
            sipScret = parcel.readString()
            sipName = parcel.readString()
            userData = parcel.readString()
      }

      override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(callId)
            parcel.writeString(phoneNum)
            parcel.writeString(addr)
            parcel.writeInt(port)
            parcel.writeString(sipScret)
            parcel.writeString(sipName)
            parcel.writeString(userData)
      }

      /**
       * Returns 0 because no field holds a file descriptor.
       */
      override fun describeContents(): Int {
            return 0
      }

      companion object CREATOR : Parcelable.Creator<SipParams> {
            override fun createFromParcel(parcel: Parcel): SipParams {
                  return SipParams(parcel)
            }

            override fun newArray(size: Int): Array<SipParams?> {
                  return arrayOfNulls(size)
            }
      }
}

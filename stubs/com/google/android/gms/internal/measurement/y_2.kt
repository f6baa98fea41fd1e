// Stand-in for the measurement SDK's parcel helper (measurement.y): the writing of a nullable
// Parcelable as a presence flag then the parcelable, the AIDL way.
package com.google.android.gms.internal.measurement

import android.os.Parcel
import android.os.Parcelable

object y_2 {
    @JvmStatic
    fun c(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }
}

/*
 * Defines Parcelable records for measurement calls. Each writes its fields in declaration order
 * and reads them back in that same order through a CREATOR built by parcelCreator. A Parcel
 * carries no field names, so a reader that is out of step with its writer would mix the fields up.
 * A boolean travels as an int.
 */
package app.measurement

import android.os.Parcel
import android.os.Parcelable

/** A Parcelable.Creator that reads T from a parcel with make. */
inline fun <reified T> parcelCreator(crossinline make: (Parcel) -> T) = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = make(source)
    // arrayOfNulls needs the reified T to create an array with the right element type. Its slots
    // start as null for the platform to fill.
    override fun newArray(size: Int) = arrayOfNulls<T>(size)
}

/** The app a measurement call is about. */
data class AppMetadataParcel(val packageName: String?, val appId: String?) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(packageName)
        dest.writeString(appId)
    }

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    override fun describeContents() = 0

    companion object {
        @JvmField val CREATOR = parcelCreator { AppMetadataParcel(it.readString(), it.readString()) }
    }
}

/** A user property as set at a time. */
data class UserPropertyParcel(val name: String?, val value: String?, val timestamp: Long) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(value)
        dest.writeLong(timestamp)
    }

    override fun describeContents() = 0

    companion object {
        /**
         * The reads match the writes above in order: two strings, then a long.
         */
        @JvmField val CREATOR = parcelCreator { UserPropertyParcel(it.readString(), it.readString(), it.readLong()) }
    }
}

/** A user property set by its origin once a condition is met; active once it is. */
data class ConditionalPropertyParcel(val origin: String?, val name: String?, val active: Boolean) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(origin)
        dest.writeString(name)
        // true is written as 1 and false as 0; the reader below treats any non-zero int as true.
        dest.writeInt(if (active) 1 else 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField val CREATOR = parcelCreator { ConditionalPropertyParcel(it.readString(), it.readString(), it.readInt() != 0) }
    }
}

/** A logged event: its name, origin and time. */
data class EventParcel(val name: String?, val origin: String?, val timestamp: Long) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(origin)
        dest.writeLong(timestamp)
    }

    override fun describeContents() = 0

    companion object {
        /**
         * The reads follow writeToParcel exactly: name, origin, then timestamp.
         */
        @JvmField val CREATOR = parcelCreator { EventParcel(it.readString(), it.readString(), it.readLong()) }
    }
}

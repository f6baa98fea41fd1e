// Stands in for the ads SDK's crash reporter: it logs what it is given.
package com.google.android.gms.internal.ads

import android.content.Context
import timber.log.Timber

class Rb private constructor() {
    /** Reports [t], caught at [where]. */
    fun b(where: String, t: Throwable) = Timber.e(t, where)

    companion object {
        @JvmStatic
        fun a(context: Context) = Rb()
    }
}

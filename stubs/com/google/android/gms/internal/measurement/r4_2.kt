// Stand-in for the measurement SDK's feature-flag read (measurement.r4) that DelayedTask makes after
// dispatching; DelayedTask drops its answer, so this reads nothing.
package com.google.android.gms.internal.measurement

object r4_2 {
    @JvmStatic
    fun b() = Unit
}

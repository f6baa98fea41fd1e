// Stands in for androidx.core's scroll-feedback listener, which the library keeps private.
package androidx.core.view

/** Told of scroll progress and of a scroll reaching its limit. */
interface C_2 {
    fun onScrollProgress(deviceId: Int, source: Int, axis: Int, delta: Int)

    fun onScrollLimit(deviceId: Int, source: Int, axis: Int, isStart: Boolean)
}

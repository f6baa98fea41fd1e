/*
 * Defines the types the measurement code passes around: listener and handler interfaces, the
 * mutable EventState that MeasurementImpl stamps on dispatch, a plain ServiceEvent, and a config
 * whose flags are a set of enabled flag names.
 */
package app.measurement

import android.os.Bundle

/** What a DelayedTask runs against: a MeasurementImpl (kind 0) or an EventProcessor (kind 1). */
interface DelayedTarget

/** Told of each dispatched state and the one it follows. */
fun interface EventListener {
    fun onEvent(state: EventState, follows: EventState?)
}

/** Told of each service event an EventProcessor broadcasts, with the one it replaced. */
fun interface EventHandler {
    fun onEvent(existing: ServiceEvent?, event: ServiceEvent, delay: Long, extras: Bundle?)
}

/** A measured state (such as a screen): prepared, then dispatched at a time, maybe from the background. */
class EventState(@JvmField val name: String?) {
    /**
     * prepared is set by MeasurementImpl.prepare, and the three fields below it are set by
     * MeasurementImpl.dispatch.
     */
    @JvmField var prepared = false
    @JvmField var time = 0L
    @JvmField var manual = false
    @JvmField var fromBackground = false
}

/** An event for the measurement service. */
data class ServiceEvent(val name: String?)

/** The measurement settings of the app: its flags. */
class AppConfig {
    /**
     * Each config owns its own flag set, so enabling a flag in one config leaves every other
     * config unchanged.
     */
    @JvmField val flags = MeasurementFlags()
}

/** Measurement feature flags; a flag is on once enabled. The app id of isEnabled is null for app-wide flags. */
class MeasurementFlags {
    /**
     * Holds the names of the flags that are on; adding a name turns that flag on, and removing it
     * turns the flag off.
     */
    val enabled = mutableSetOf<String>()

    fun isEnabled(appId: String?, flag: String) = flag in enabled

    companion object {
        /** Listeners hear of a deferred dispatch. */
        const val DEFERRED_DISPATCH = "deferred_dispatch"
    }
}

/*
 * Holds the measured state that was dispatched most recently. dispatch and notifyListeners are
 * separate static steps, so listeners hear of a state only when a caller calls notifyListeners
 * after dispatch, passing the state it replaced.
 */
package app.measurement

/** Keeps the current measured state and tells listeners of each dispatched one. */
class MeasurementImpl(@JvmField val config: AppConfig) : DelayedTarget {
    var current: EventState? = null
        private set
    val listeners = mutableListOf<EventListener>()

    fun prepare(state: EventState) {
        state.prepared = true
    }

    companion object {
        /** Makes state the current one, stamped with its time and how it came. */
        @JvmStatic
        fun dispatch(m: MeasurementImpl, state: EventState, time: Long, manual: Boolean, fromBackground: Boolean) {
            // The state is changed in place, so anyone else holding it sees the new time and
            // flags.
            state.time = time
            state.manual = manual
            state.fromBackground = fromBackground
            m.current = state
        }

        @JvmStatic
        fun notifyListeners(m: MeasurementImpl, state: EventState, follows: EventState?) {
            // Calls listeners in the order they were added, on the caller's thread.
            m.listeners.forEach { it.onEvent(state, follows) }
        }
    }
}

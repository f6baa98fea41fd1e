/*
 * Keeps the most recent service event and, only when broadcast is true, passes each handler the
 * caller's existing event (not the previous current), the new one, the delay and the extras. The
 * event is stored first, so a handler already reads it as current.
 */
package app.measurement

import android.os.Bundle

/** Puts a service event in place of the one before it; a broadcast tells the handlers. */
class EventProcessor : DelayedTarget {
    var current: ServiceEvent? = null
        private set
    val handlers = mutableListOf<EventHandler>()

    fun process(existing: ServiceEvent?, job: ServiceEvent, delay: Long, broadcast: Boolean, extras: Bundle?) {
        current = job
        if (broadcast) handlers.forEach { it.onEvent(existing, job, delay, extras) }
    }
}

package androidx.room

/** Stands in for Room's InvalidationTracker.ObserverWrapper (R8 name n): one registered observer. */
class n_2(private val observer: (Set<*>) -> Unit = {}) {
    /** Tells the observer which of its tables were invalidated. */
    fun a(tables: Set<*>) = observer(tables)
}

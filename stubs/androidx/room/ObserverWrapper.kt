package androidx.room

/** Stands in for Room's ObserverWrapper: one observer registered with the InvalidationTracker. */
class ObserverWrapper(private val observer: (Set<*>) -> Unit = {}) {
    /** Tells the observer which of its tables were invalidated. */
    fun notifyByTableNames(tables: Set<*>) = observer(tables)
}

package androidx.room

import java.util.concurrent.locks.ReentrantLock

/**
 * Stands in for Room's InvalidationTracker (Room is not on the class path): its observers
 * (`observerMap`) under a lock (`observerMapLock`).
 */
class InvalidationTracker {
    @JvmField
    val observerMap = LinkedHashMap<Any, ObserverWrapper>()

    @JvmField
    val observerMapLock = ReentrantLock()
}

package androidx.room

import java.util.concurrent.locks.ReentrantLock

/** Stands in for Room's InvalidationTracker (R8 name h): its observers (`c`) under a lock (`d`). */
class h_2 {
    @JvmField
    val c = LinkedHashMap<Any, n_2>()

    @JvmField
    val d = ReentrantLock()
}

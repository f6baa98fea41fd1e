/*
 * Checks that BoundFunctionAdapter passes its argument on by type. Type 1 passes it to an
 * InvalidationTracker's observers, and type 3 passes it to a CompletableDeferred as its failure.
 */
package ui

import androidx.room.InvalidationTracker
import androidx.room.ObserverWrapper
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.*
import org.junit.Test
import ui.viewer.BoundFunctionAdapter

class ViewerTest {
    @Test
    fun callbacksReachTheirReceivers() {
        fun adapter(type: Int, receiver: Any) = BoundFunctionAdapter(1, receiver, Any::class.java, "f", "f()", 0, type)
        val tracker = InvalidationTracker()
        // With no observers registered, the call must simply return.
        adapter(1, tracker).invoke(setOf("t"))
        val told = mutableListOf<Set<*>>()
        tracker.observerMap["o"] = ObserverWrapper { told += it }
        adapter(1, tracker).invoke(setOf("t"))
        assertEquals(listOf(setOf("t")), told)
        assertFalse(tracker.observerMapLock.isLocked) // the copy is walked without the lock
        val completion = CompletableDeferred<Unit>()
        val error = Exception()
        adapter(3, completion).invoke(error)
        assertSame(error, completion.getCompletionExceptionOrNull())
    }
}

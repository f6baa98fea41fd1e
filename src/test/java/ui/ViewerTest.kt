package ui

import androidx.room.h_2
import androidx.room.n_2
import kotlinx.coroutines.i0_2
import org.junit.Assert.*
import org.junit.Test
import ui.viewer.BoundFunctionAdapter

class ViewerTest {
    @Test
    fun callbacksReachTheirReceivers() {
        fun adapter(type: Int, receiver: Any) = BoundFunctionAdapter(1, receiver, Any::class.java, "f", "f()", 0, type)
        val tracker = h_2()
        adapter(1, tracker).invoke(setOf("t"))
        val told = mutableListOf<Set<*>>()
        tracker.c["o"] = n_2 { told += it }
        adapter(1, tracker).invoke(setOf("t"))
        assertEquals(listOf(setOf("t")), told)
        assertFalse(tracker.d.isLocked) // the copy is walked without the lock
        val completion = i0_2()
        val error = Exception()
        adapter(3, completion).invoke(error)
        assertSame(error, completion.deferred.getCompletionExceptionOrNull())
    }
}

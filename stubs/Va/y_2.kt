// Stand-in for kotlinx.coroutines' private thread-context state (ThreadState): the context, the saved
// thread values and their ThreadContextElements by index, and the next free index.
package Va

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

class y_2(@JvmField val a: CoroutineContext, n: Int) {
    @JvmField val b = arrayOfNulls<Any?>(n)
    @JvmField val c = arrayOfNulls<ThreadContextElement<Any?>>(n)
    @JvmField var d = 0
}

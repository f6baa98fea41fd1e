// Stands in for kotlinx-coroutines' compiled CoroutineScope(context) and launch(...) entry points.
package kotlinx.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object B_2 {
    /** A scope over [context]. */
    fun b(context: CoroutineContext): CoroutineScope = CoroutineScope(context)

    /** Launches [block] in [scope]; a null [context] or [start] takes launch's default ([mask] tells which). */
    fun w(scope: CoroutineScope, context: CoroutineContext?, start: CoroutineStart?, block: suspend (CoroutineScope) -> Unit, mask: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT) { block(this) }
}

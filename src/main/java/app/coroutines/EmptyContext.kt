/*
 * Acts as the empty coroutine context: lookups find nothing, fold returns its initial value,
 * removing a key changes nothing, and adding a context returns that context.
 */
package app.coroutines

import java.io.Serializable
import kotlin.coroutines.CoroutineContext

object EmptyContext : CoroutineContext, Serializable {
    private const val serialVersionUID: Long = 0

    /**
     * Returns the singleton on deserialization, so identity checks against EmptyContext still
     * hold.
     */
    private fun readResolve(): Any = EmptyContext

    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = null

    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = initial

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = this

    override fun plus(context: CoroutineContext): CoroutineContext {
        return context
    }

    override fun hashCode(): Int = 0

    override fun toString(): String = "EmptyCoroutineContext"
}

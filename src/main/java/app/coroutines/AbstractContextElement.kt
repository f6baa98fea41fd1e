/*
 * Base for coroutine context elements that take their key in the constructor; every override
 * forwards straight to the default CoroutineContext.Element behavior, so lookup, fold, removal and
 * plus work as for any single element.
 */
package app.coroutines

import kotlin.coroutines.CoroutineContext

abstract class AbstractContextElement(override val key: CoroutineContext.Key<*>) : CoroutineContext.Element  {
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R {
        return super.fold(initial, operation)
    }

    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        return super.get(key)
    }

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        return super.minusKey(key)
    }

    override fun plus(context: CoroutineContext): CoroutineContext {
        return super.plus(context)
    }

}

/*
 * Implements a coroutine context as a left-leaning chain in which each node holds one element over
 * the context beneath it. Lookups, folds and removals all walk that chain. fold reaches the
 * innermost left first, so elements come out in the order they were added. plus and size hand the
 * per-element work to ReducerLambda kinds 1 and 11, and toString hands it to kind 0.
 */
package app.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * A context of element on top of left, at most one element per key. Built by ReducerLambda kind 1,
 * which keeps the continuation interceptor as the outermost element, so it is found first.
 */
class CombinedContext(private val element: CoroutineContext.Element, private val left: CoroutineContext) :
        CoroutineContext {

    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        // Walks the chain in a loop instead of recursing, so a long chain can't overflow the
        // stack. The first match from the outer end wins, and the final left, which is not a
        // CombinedContext, answers through its own get.
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) cur = next else return next[key]
        }
    }

    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
        operation(left.fold(initial, operation), element)

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        // There is at most one element per key, so when this node's element has the key, removing
        // it leaves just left and left need not be searched.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // If left is unchanged, the key was absent, so this same instance is returned instead
            // of a copy.
            newLeft === left -> this
            // Once left is empty, the lone element stands as its own context rather than as a node
            // over an empty one.
            newLeft === EmptyContext || newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(element, newLeft)
        }
    }

    /**
     * Adding an empty context changes nothing, so this same instance is returned.
     */
    @Suppress("UNCHECKED_CAST")
    override fun plus(context: CoroutineContext): CoroutineContext =
        if (context === EmptyContext || context === EmptyCoroutineContext) this
        else context.fold(this as CoroutineContext, ReducerLambda(1) as (CoroutineContext, CoroutineContext.Element) -> CoroutineContext)

    @Suppress("UNCHECKED_CAST")
    fun size(): Int = fold(0, ReducerLambda(11) as (Int, CoroutineContext.Element) -> Int)

    /**
     * Two contexts are equal when they are the same size and each of this one's elements is found
     * in other under its key. With one element per key this is set equality, so the order of the
     * elements doesn't matter.
     */
    override fun equals(other: Any?): Boolean = this === other || other is CombinedContext &&
        other.size() == size() && fold(true) { same, e -> same && other[e.key] == e }

    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    @Suppress("UNCHECKED_CAST")
    override fun toString(): String = "[" + fold("", ReducerLambda(0) as (String, CoroutineContext.Element) -> String) + "]"
}

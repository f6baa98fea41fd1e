/*
 * Holds several two-argument operations chosen by an integer kind, most shaped as fold steps over
 * coroutine context elements: each takes an accumulator and an element and returns the next
 * accumulator. Other kinds compare URI permissions, store a fetched config, or pass a value
 * through.
 */
package app.coroutines

import android.content.UriPermission
import app.config.AppConfigHolder
import com.code.domain.app.model.AppConfig
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement
import timber.log.Timber

class ReducerLambda(private val kind: Int) : (Any?, Any?) -> Any? {

  /**
   * The owner is not kept; only the kind decides behavior.
   */
  constructor(owner: Any?, kind: Int) : this(kind)

  override fun invoke(a: Any?, b: Any?): Any? {
    return when(kind) {
      0 -> {
        val acc = a as String
        val element = b as CoroutineContext.Element
        // Joins element strings with a comma: starting from "", element A gives "A", then B gives
        // "A, B".
        if (acc.length == 0) element.toString() else "$acc, $element"
      }
      1 -> {
        val acc = a as CoroutineContext
        val element = b as CoroutineContext.Element

        // Any element with the same key is removed first, so the new element replaces it; if
        // nothing else remains the element alone is the result.
        val remaining = acc.minusKey(element.key)
        if (remaining === EmptyContext) element else {
          // The continuation interceptor is split out and combined separately from the other elements
          val interceptor = remaining[ContinuationInterceptor]
          // When an interceptor remains, it is taken out and passed as the first argument of the
          // outer CombinedContext, with the element and any other elements nested inside.
          if (interceptor == null) CombinedContext(element, remaining) else {
            val left = remaining.minusKey(ContinuationInterceptor)
            if (left === EmptyContext) CombinedContext(interceptor, element)
            else CombinedContext(interceptor, CombinedContext(element, left))
          }
        }
      }
      2 -> {
        val a = a as UriPermission
        val b = b as UriPermission
        // Compares by URI string length: a shorter URI gives a negative result and sorts first in
        // ascending order.
        a.uri.toString().length.compareTo(b.uri.toString().length)
      }
      3 -> {
        val acc = a
        val element = b as CoroutineContext.Element
        if (element is ThreadContextElement<*>) {
          // A non-Int accumulator counts as 1, so the first thread element gives 2; an accumulator
          // of 0 is replaced by the element, and other elements leave it unchanged.
          val count = acc as? Int ?: 1
          if (count == 0) element else count + 1
        } else acc
      }
      4 -> {
        val acc = a as ThreadContextElement<*>?
        val element = b as CoroutineContext.Element

        // Keeps the first ThreadContextElement met; later ones are ignored once the accumulator is
        // set.
        if (acc == null) element as? ThreadContextElement<*> else acc
      }
      5 -> {
        val state = a as Va.y_2
        val element = b as CoroutineContext.Element

        // For each thread element, the value from updateThreadContext goes into state.b and the
        // element into state.c at index state.d, which then advances; both arrays need room for
        // every thread element folded.
        if (element is ThreadContextElement<*>) {
          val value = element.updateThreadContext(state.a)
          val index = state.d
          state.b[index] = value
          state.d = index + 1
          state.c[index] = element as ThreadContextElement<Any?>
        }
        state
      }
      6 -> {
        Unit
      }
      7 -> {
        val value = a as AppConfig?
        val error = b as Throwable?
        if (value != null) {
          // A config is stored only when present and an error is only logged; both may happen in
          // one call.
          AppConfigHolder.config = value
        }
        if (error != null) {
          Timber.e(error)
        }
        Unit
      }
      8 -> {
        a as Boolean
      }
      9 -> {
        val a = a as CoroutineContext
        val b = b as CoroutineContext.Element
        a.plus(b)
      }
      10 -> {
        val a = a as CoroutineContext
        val b = b as CoroutineContext.Element
        a.plus(b)
      }
      else -> {
        // Any kind above 10 counts calls by adding one to an Int accumulator.
        val acc = a as Int
        acc + 1
      }
    }
  }
}

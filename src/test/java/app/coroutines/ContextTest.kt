/*
 * Exercises the app's coroutine context classes: building an EmptyContext/CombinedContext chain,
 * looking up, replacing and removing elements, and folding it with ReducerLambda. It also loads
 * AppConfigHolder's config through its callback and through a MultiStepLambda retry.
 */
package app.coroutines

import app.config.AppConfigHolder
import com.code.domain.app.model.AppConfig
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asContextElement
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContextTest {
    /**
     * The key is given per instance, so two El objects can share a key and replace each other in a
     * context.
     */
    private class El(val id: String, key: CoroutineContext.Key<El>) : AbstractContextElement(key) {
        override fun toString() = id
    }

    private object A : CoroutineContext.Key<El>
    private object B : CoroutineContext.Key<El>

    private val add = ReducerLambda(1)
    /**
     * Builds contexts through ReducerLambda(1) instead of the + operator, so the tests run through
     * that lambda's path.
     */
    private fun CoroutineContext.with(e: CoroutineContext.Element) = add(this, e) as CoroutineContext

    @Test
    fun contexts() {
        val a = El("a", A)
        val b = El("b", B)
        assertSame(a, EmptyContext + a)
        val ctx = a.with(Dispatchers.Unconfined).with(b)
        // Elements print in the order they were added, except the dispatcher, which the chain
        // keeps last.
        assertEquals("[a, b, Dispatchers.Unconfined]", ctx.toString())
        assertEquals(3, (ctx as CombinedContext).size())
        assertSame(b, ctx[B])
        assertEquals("[b, Dispatchers.Unconfined]", ctx.minusKey(A).toString())
        // Removing both other keys leaves the bare element itself, not a one-element combined
        // context.
        assertSame(a, ctx.minusKey(B).minusKey(kotlin.coroutines.ContinuationInterceptor))
        // A second element under key A drops the old one, and the new one sits after b.
        assertEquals("[b, a2, Dispatchers.Unconfined]", (ctx + El("a2", A)).toString())
        // Equality ignores the order in which elements were added.
        assertEquals(ctx, a.with(b).with(Dispatchers.Unconfined))
        // Folding from EmptyContext with kinds 9 and 10 must rebuild a context that prints the
        // same.
        for (kind in listOf(9, 10)) assertEquals(ctx.toString(), ctx.fold(EmptyContext, ReducerLambda(kind)).toString())
    }

    @Test
    fun threadContextFolds() {
        val local = ThreadLocal<String>()
        val t1 = local.asContextElement("1")
        val ctx = El("a", A).with(t1)
        // With one thread-context element, kind 3 folds to that element itself; with two, it folds
        // to their count, 2.
        assertSame(t1, ctx.fold(0, ReducerLambda(3)))
        assertEquals(2, ctx.with(ThreadLocal<String>().asContextElement("2")).with(El("b", B)).fold(0, ReducerLambda(3)))
        assertSame(t1, ctx.fold(null, ReducerLambda(4)))
        // Set before the fold so the old value can be checked in the state afterwards, while
        // local.get() then returns the element's "1".
        local.set("old")
        val state = ctx.fold(Va.y_2(ctx, 1), ReducerLambda(5)) as Va.y_2
        assertEquals(listOf("old", 1, t1, "1"), listOf(state.b[0], state.d, state.c[0], local.get()))
        // Clears the thread-local so the test thread carries nothing into later tests.
        local.remove()
    }

    private val holder = AppConfigHolder(RuntimeEnvironment.getApplication())

    @Test
    fun loadsShippedConfigThenRefreshes() {
        var got: List<Any?>? = null
        // The callback has run by the time load returns, since got is checked right after. It sees
        // the stored config with 6 selectors and no error.
        holder.load { c, e ->
            got = listOf(c === AppConfigHolder.config, (c as AppConfig).selectors.size, e)
            // Reset to an empty AppConfig, so a non-empty site afterwards shows that a later store
            // happened.
            AppConfigHolder.config = AppConfig()
        }
        assertEquals(listOf(true, 6, null), got)
        // stored again by the refresh (ReducerLambda kind 7)
        assertEquals("https://www.example.com", AppConfigHolder.config.site)
    }

    @Test
    fun noConfigRetries() {
        // Starts from an empty config, so the answer can only come from the retry's own load.
        AppConfigHolder.config = AppConfig()
        var answer: List<Any?>? = null
        // Invoked directly with a null result and an IOException, as if a step had failed; the
        // answer still carries the stored config with 6 selectors and no error.
        MultiStepLambda(holder, { c, e -> answer = listOf(c === AppConfigHolder.config, (c as AppConfig).selectors.size, e) }, "assets")(null, IOException())
        assertEquals(listOf(true, 6, null), answer)
    }
}

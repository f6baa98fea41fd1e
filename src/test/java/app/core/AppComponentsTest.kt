/*
 * Checks the AppComponents singleton's default fields, then which thread pool type a freshly built
 * AppComponents picks for each Build.VERSION.SDK_INT. It also checks that ThrowableCompat holds a
 * working addSuppressed method by calling it reflectively.
 */
package app.core

import android.os.Build
import app.compat.ThrowableCompat
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import platform.ExecutorApi26
import platform.ExecutorApi28
import platform.ExecutorApi30
import work.WorkExecutor

@RunWith(RobolectricTestRunner::class)
class AppComponentsTest {
    @Test
    fun buildsComponents() {
        val c = AppComponents.INSTANCE
        assertTrue(c.threadPool is ExecutorApi30 && !c.retryPolicy.enabled && c.retryPolicy.ratio == 1.0f && c.timeoutPolicy.delayMillis == 0L)
        with(c.layoutHolder) { assertTrue(title == null && label == null && icon == null && tag == null && !visible) }
        // Only API 35 runs here: lower levels are set on Build for fresh instances, ending back at 35.
        for ((level, type) in listOf(30 to ExecutorApi30::class, 29 to ExecutorApi28::class, 27 to ExecutorApi26::class,
                25 to WorkExecutor::class, 35 to ExecutorApi30::class)) {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
            // Only a fresh AppComponents() reads the patched SDK_INT, because INSTANCE was built
            // before the loop. Levels between breakpoints take the lower executor, so 29 expects
            // ExecutorApi28 and 27 expects ExecutorApi26. assertSame on the class demands that
            // exact type, not a subclass.
            assertSame(type.java, AppComponents().threadPool.javaClass)
        }
    }

    @Test
    fun throwableCompatFindsAddSuppressed() {
        val main = Exception("main")
        val other = Exception("other")
        // The !! fails the test if the reflective lookup came back null.
        ThrowableCompat.addSuppressedMethod!!.invoke(main, other)
        assertSame(other, main.suppressed.single())
    }
}

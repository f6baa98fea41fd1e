/*
 * Looks up, once when the object initializes, the public addSuppressed method taking exactly one
 * Throwable and exposes it through a nullable field that stays null if no match is found.
 */
package app.compat

import java.lang.reflect.Method

object ThrowableCompat {

    // from Throwable.addSuppressed
    @JvmField
    val addSuppressedMethod: Method?

    init {
        val methods = Throwable::class.java.methods
        addSuppressedMethod = methods.firstOrNull {
            it.name == "addSuppressed" && it.parameterTypes.let { types -> types.size == 1 && types[0] == Throwable::class.java }
        }

        // looked up, but the result is not kept
        val getSuppressedMethod = methods.firstOrNull {
            it.name == "getSuppressed"
        }
    }
}

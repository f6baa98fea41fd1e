// Stands in for CallbackToFutureAdapter.Completer, whose fields the library keeps
// package-private: [a] the tag, [b] the future, [c] the cancellation future.
package androidx.concurrent.futures

class i_2 {
    @JvmField var a: Any? = null
    @JvmField var b: l_2? = null
    @JvmField var c: o_2? = null

    /** Completes the future with [value]. */
    fun set(value: Any?): Boolean = b?.e?.set(value) ?: false

    /** Fails the future with [t]. */
    fun setException(t: Throwable): Boolean = b?.e?.k(t) ?: false
}

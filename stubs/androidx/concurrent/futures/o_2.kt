// Stands in for ResolvableFuture, whose constructor the library keeps private:
// androidx.concurrent's AbstractResolvableFuture, completed by its owner.
package androidx.concurrent.futures

class o_2 : AbstractResolvableFuture<Any?>() {
    public override fun set(value: Any?) = super.set(value)

    /** Fails the future with [t]. */
    fun k(t: Throwable) = setException(t)
}

package kotlinx.coroutines

/**
 * Stands in for a coroutine completion (R8 name i0) that can be failed: `k` completes it with the
 * throwable, through kotlinx-coroutines' CompletableDeferred.
 */
class i0_2 {
    val deferred = CompletableDeferred<Unit>()

    fun k(throwable: Throwable) {
        deferred.completeExceptionally(throwable)
    }
}

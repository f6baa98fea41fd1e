// Stands in for the billing library's restore job (a compiled coroutine block).
package com.limurse.iap

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Restores the purchases of [service]: their number goes to the state's result callback on the main thread. */
class e_2(private val service: BillingService, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val restored = service.ownedPurchases().size
        withContext(Dispatchers.Main) { service.state.resultCallback?.onResult(restored) }
    }
}

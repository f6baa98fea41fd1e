// Stands in for the in-app billing library's connection: no billing service is bound, so it is
// not ready and the user owns nothing; only a caller (a test) may set isReady.
package com.limurse.iap

import android.content.Context
import callback.ResultCallback

/** The billing connection of [context]; [resultCallback] gets the result of the pending request. */
class BillingState(val context: Context) {
    var connector: BillingConnector? = BillingConnector(this)
    var isReady = false
    var resultCallback: ResultCallback? = null
}

/** Connects to the billing service. */
class BillingConnector(private val state: BillingState) {
    fun a() = BillingService(state)
}

/** The billing service: the purchases the user owns (none without a store). */
class BillingService(val state: BillingState) {
    fun ownedPurchases(): List<String> = emptyList()
}

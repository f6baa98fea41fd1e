// Stands in for Play Billing's obfuscated h_2: y(context) asks the billing service whether the
// user has paid. There is no billing service here, so it answers "unpaid / not available".
package com.google.android.gms.internal.play_billing

import android.content.Context

object h_2 {
    @JvmStatic
    fun y(context: Context): Boolean = false
}

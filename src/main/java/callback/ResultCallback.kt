/*
 * onResult forwards the raw result code to the fragment's onBillingResult, whatever the kind.
 */
package callback

import com.code.app.view.more.MoreTabFragment

/** Hands a billing result to the More tab, which tells the user; [kind] names the request. */
class ResultCallback(private val fragment: MoreTabFragment, val kind: Int) {
    fun onResult(result: Int) = fragment.onBillingResult(result)
}

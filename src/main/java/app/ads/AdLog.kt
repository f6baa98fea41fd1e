/*
 * Sends an ad error message and its throwable to Timber at error level.
 */
package app.ads

import timber.log.Timber

/** The ads' error log. */
object AdLog {
    @JvmStatic
    fun error(msg: String, t: Throwable) = Timber.e(t, msg)
}

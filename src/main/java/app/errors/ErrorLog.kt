/*
 * Logs a fixed warning through Timber, without the failure's details.
 */
package app.errors

import timber.log.Timber

/** Reports a failure that was caught and passed over. */
object ErrorLog {
    @JvmStatic
    fun report() = Timber.w("caught failure")
}

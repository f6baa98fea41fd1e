/*
 * Logs one fixed warning through Timber when a download step fails.
 */
package logging

import timber.log.Timber

/** Records that a download step failed (the exception itself is rethrown by the caller). */
object ErrorLog {
    @JvmStatic fun record() = Timber.w("download step failed")
}

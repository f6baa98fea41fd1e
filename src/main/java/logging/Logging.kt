/*
 * Exposes the shared AppLogging.logger under the name tree.
 */
package logging

/** The file-sharing log: `tree` is the app's logger. */
object Logging {
    @JvmField val tree = AppLogging.logger
}

/*
 * Static Timber logging helpers callable from Java. The forms without a message log a fixed word
 * at their level.
 */
package logging

import timber.log.Timber

/** The app's log, over Timber: the short forms log at the level their letter names. */
object AppLogging {
    @JvmStatic fun e() = Timber.e("error")
    @JvmStatic fun e(t: Throwable?) = Timber.e(t)
    @JvmStatic fun w(t: Throwable?) = Timber.w(t)
    @JvmStatic fun d(msg: String?) = Timber.d(msg)
    @JvmStatic fun error(t: Throwable?) = Timber.e(t)
    @JvmStatic fun info(msg: String?) = Timber.i(msg)

    /**
     * One shared Logger, exposed as a field. Its methods log at debug, info or error, with either
     * a given message or a fixed one.
     */
    @JvmField val logger = Logger()

    class Logger {
        fun debug() = Timber.d("debug")
        fun debug(msg: String?) = Timber.d(msg)
        fun info() = Timber.i("info")
        fun error() = Timber.e("error")
        fun error(msg: String?) = Timber.e(msg)
    }
}

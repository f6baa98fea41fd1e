// Stand-in for a part of the Google Mobile Ads SDK that app.core.AppComponents builds: only the
// constructors and fields it uses.
package timeout

class TimeoutPolicy(@JvmField val kind: Int, @JvmField val strict: Boolean) {
    @JvmField var delayMillis = 0L
}

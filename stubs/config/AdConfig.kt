// Stand-in for a part of the Google Mobile Ads SDK that app.core.AppComponents builds: only the
// constructors and fields it uses.
package config

class AdConfig private constructor() {
    companion object {
        @JvmField val DEFAULT = AdConfig()
    }
}

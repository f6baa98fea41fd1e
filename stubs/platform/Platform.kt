// Stand-in for a part of the Google Mobile Ads SDK that app.core.AppComponents builds: only the
// constructors and fields it uses.
package platform

import work.WorkExecutor

class AdSettings {
    @JvmField var enabled = false
    @JvmField var ratio = 0f
}

class ConfigReader

class TokenProvider

/** The work executor for API 26 and 27. */
class ExecutorApi26 : WorkExecutor()

/** The work executor for API 28 and 29. */
class ExecutorApi28 : WorkExecutor()

/** The work executor from API 30. */
class ExecutorApi30 : WorkExecutor()

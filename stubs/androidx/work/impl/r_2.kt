// Stands in for WorkManager's obfuscated main-thread executor: runs a block later on the main thread.
package androidx.work.impl

import android.os.Handler
import android.os.Looper

object r_2 {
    /** Runs [block] on the main thread after [delayMs] milliseconds. */
    fun l(delayMs: Long, block: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(block, delayMs)
    }
}

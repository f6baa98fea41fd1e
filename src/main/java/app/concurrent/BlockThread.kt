/*
 * A Thread whose run calls the given block once it is started.
 */
package app.concurrent

/** A thread that runs [block]; [kind] names its use. */
class BlockThread(private val block: () -> Unit, val kind: Int) : Thread() {
    override fun run() = block()
}

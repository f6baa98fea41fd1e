// Stands in for CallbackToFutureAdapter.Resolver, over the Completer stand-in.
package androidx.concurrent.futures

/** Starts the work that completes [completer]; what it returns tags the future. */
fun interface j {
    fun attachCompleter(completer: i_2): Any?
}

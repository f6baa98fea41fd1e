// Stands in for CallbackToFutureAdapter.SafeFuture (package-private in the library): a future
// over the resolvable future [e], which its completer [d] completes.
package androidx.concurrent.futures

import com.google.common.util.concurrent.ListenableFuture

class l_2(@JvmField val d: i_2, @JvmField val e: o_2 = o_2()) : ListenableFuture<Any?> by e

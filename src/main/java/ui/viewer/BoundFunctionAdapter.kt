/*
 * Routes a one-argument callback to one of four handlers chosen by the type code, casting both the
 * argument and the bound receiver to what that handler expects. Code 0 sets a pager's idle flag
 * from its scroll state, and 1 forwards changed table names to a tracker's observers. Code 2
 * records a fetched file's info and error text in a fragment's list. Any other code completes a
 * deferred with the given exception.
 */
package ui.viewer

import androidx.room.InvalidationTracker
import androidx.room.ObserverWrapper
import androidx.viewpager.widget.ViewPager
import com.code.app.R
import com.code.app.downloader.model.FileInfo
import com.code.app.view.download.DownloadInputFragment
import com.stfalcon.imageviewer.common.pager.MultiTouchViewPager
import errors.ForbiddenException
import java.io.FileNotFoundException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.concurrent.withLock
import kotlin.jvm.internal.j
import kotlinx.coroutines.CompletableDeferred
import network.HttpStatusException

class BoundFunctionAdapter(
    arity: Int,
    boundReceiver: Any,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val type: Int
) : j(arity, boundReceiver, owner, name, signature, flags), (Any?) -> Unit {
    /**
     * The casts are not checked against type, so an argument or receiver of the wrong class for
     * the chosen code throws ClassCastException.
     */
    override fun invoke(p1: Any?) {
        when (type) {
            0 -> {
                onPageScrollStateChanged(
                    (p1 as Number).toInt(),
                    receiver as MultiTouchViewPager
                )
            }

            1 -> {
                handleInvalidation(
                    p1 as Set<*>,
                    receiver as InvalidationTracker
                )
            }

            2 -> {
                handleResult(
                    p1 as FileInfo?,
                    receiver as DownloadInputFragment
                )
            }

            else -> {
                handleException(
                    p1 as Throwable,
                    receiver as CompletableDeferred<Unit>
                )
            }
        }
    }


    private fun onPageScrollStateChanged(
        p0: Int,
        receiver: MultiTouchViewPager
    ) {
        // isIdle is true only for SCROLL_STATE_IDLE. Dragging and settling both clear it.
        receiver.isIdle = p0 == ViewPager.SCROLL_STATE_IDLE
    }

    private fun handleInvalidation(
        p0: Set<*>,
        receiver: InvalidationTracker,) {
        // Observers are copied under the lock and notified after it is released. A notify that
        // adds or removes observers therefore cannot change the list being walked.
        val observers = receiver.observerMapLock.withLock {
            receiver.observerMap.values.toList()
        }
        val iterator = observers.iterator()
        while (iterator.hasNext()) {
            iterator.next().notifyByTableNames(p0)
        }
    }


    private fun handleResult(
        p0: FileInfo?,
        receiver: DownloadInputFragment
    ) {
        // Nothing runs when the fragment has no file adapter. A null result still refreshes the
        // file count text.
        receiver.fileAdapter?.run {
            if (p0 != null) {
                p0.fetched = true
                val error = p0.error
                if (error != null) {
                    p0.errorMessage = error.message
                    when (error) {
                        is SSLPeerUnverifiedException -> {
                            p0.errorHint = receiver.requireContext().getString(R.string.download_ssl_hint)
                        }

                        is HttpStatusException -> {
                            // Only a 403 is rewritten. The error is replaced by a
                            // ForbiddenException wrapping the cause, or wrapping a plain
                            // "Forbidden" exception when there is no cause. Other status codes
                            // keep the original message.
                            if (error.statusCode == 403) {
                                p0.error = ForbiddenException(error.cause ?: Exception("Forbidden"))
                                p0.errorMessage = receiver.requireContext().getString(R.string.download_forbidden)
                            }
                        }

                        is FileNotFoundException -> {
                            p0.errorMessage = receiver.requireContext().getString(R.string.download_not_found) + "\n" + p0.url
                        }
                    }
                }
                this.addFileInfo(p0)
            }
            tvFileInfo.text = receiver.requireContext().getString(R.string.download_file_count, fileCount)
        }
    }

    private fun handleException(
        throwable: Throwable,
        receiver: CompletableDeferred<Unit>
    ) {
        receiver.completeExceptionally(throwable)
    }


}

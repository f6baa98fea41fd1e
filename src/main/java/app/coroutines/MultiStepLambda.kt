/*
 * Acts as one two-argument callback whose behavior is picked by an integer kind, casting the
 * stored owner and argument to whatever that branch needs. Branches fill a context array, relaunch
 * failure handling for a download, report whether a download manager has active updates, set a
 * path on a file before forwarding it, turn a media fetch result into error text or new downloads,
 * confirm a list dialog, and apply a fetched app config. Every branch ends by returning Unit.
 */
package app.coroutines

import android.view.View
import app.config.AppConfigHolder
import app.fetch.NoAccessException
import app.fetch.PrivateContentException
import app.lambda.CallbackLambda
import app.restrict.AgeRestrictedException
import app.restrict.LoginRequiredException
import app.ui.AndroidUtils
import com.code.app.R
import com.code.app.downloader.DownloadClient
import com.code.app.downloader.manager.DownloadManager
import com.code.app.downloader.model.DownloadStatus
import com.code.app.downloader.model.FileInfo
import com.code.app.view.download.DownloadInputHandler
import com.code.app.view.download.DownloadListFragment
import com.code.domain.app.model.AppConfig
import com.code.domain.app.model.MediaFile
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import timber.log.Timber

class MultiStepLambda(private val kind: Int, private val owner: Any?, private val argument: Any?) :
        (Any?, Any?) -> Any? {

  /**
   * Builds the config-handling variant: kind 6 matches no listed branch and falls to the else
   * branch, with the holder as owner and the callback as argument.
   */
  constructor(configHolder: AppConfigHolder, callback: ((Any?, Any?) -> Any?)?, source: String) :
      this(6, configHolder, callback)

  override fun invoke(a: Any?, b: Any?): Any? {
    when (this.kind) {
      // Writes b into the next slot of the owner array and advances the shared counter, so
      // repeated calls fill the array in call order; an array shorter than the number of calls
      // throws.
      0 -> {
        (owner as Array<CoroutineContext?>)[(argument as Ref.IntRef).element++] = b as CoroutineContext.Element
      }
      1 -> {
        val client = owner as DownloadClient
        val path = argument as String
        val info = a as FileInfo?
        val error = b as Throwable?
        client.scope.launch {
          client.handleFailed(info, error, path)
        }
      }
      // Passes true to the owner callback only when no update is in any of the listed states; an
      // empty update list also gives true.
      2 -> {
        // True when no update is still in progress
        val noPending = (argument as DownloadManager).updates
            .none { it.status in listOf(DownloadStatus.ADDED, DownloadStatus.DOWNLOADING,
                DownloadStatus.QUEUED, DownloadStatus.CONNECTING,
                DownloadStatus.CANCELLING, DownloadStatus.PROCESSING) }
        (owner as (Boolean) -> Unit).invoke(noPending)
      }
      // Sets the path on a non-null file info, then hands it and the error to the wrapped lambda;
      // a null info is forwarded as null.
      3 -> {
        (owner as MultiStepLambda).invoke(
            (a as FileInfo?)?.apply { path = argument as String }, b as Throwable?)
      }
      4 -> {
        owner as DownloadInputHandler
        val path = argument as String
        val file = a as MediaFile?
        val error = b as Throwable?
        owner.inputView
            ?.findViewById<View>(R.id.view_bottom_line)
            ?.visibility = View.GONE

        // The bottom line is hidden before this check, so it goes away on both failure and
        // success.
        if (error != null) {
          // Cause checks run in order and the first match wins; the four network-related causes
          // share one text and all append the NoAccessException cause message.
          val localization = when {
            AndroidUtils.isCausedBy(error, NoAccessException::class.java) ||
                AndroidUtils.isCausedBy(error, ConnectException::class.java) ||
                AndroidUtils.isCausedBy(error, SocketTimeoutException::class.java) ||
                AndroidUtils.isCausedBy(error, IOException::class.java) ->
              "${owner.context().getString(R.string.msg_no_public_access_social)}\n\n" +
                  AndroidUtils.getCauseMessage(error, NoAccessException::class.java)

            AndroidUtils.isCausedBy(error, PrivateContentException::class.java) ->
              "${owner.context().getString(R.string.msg_social_video_private)}\n\n" +
                  AndroidUtils.getCauseMessage(error, PrivateContentException::class.java)

            AndroidUtils.isCausedBy(error, LoginRequiredException::class.java) ->
              "${owner.context().getString(R.string.msg_social_video_login_required)}\n\n" +
                  AndroidUtils.getCauseMessage(error, LoginRequiredException::class.java)

            AndroidUtils.isCausedBy(error, AgeRestrictedException::class.java) ->
              "${owner.context().getString(R.string.msg_social_video_age_restricted)}\n\n" +
                  AndroidUtils.getCauseMessage(error, AgeRestrictedException::class.java)

            else -> owner.context().getString(R.string.msg_failed_to_load_social_video)
          }

          val message = "${
            if ("pinterest".contains("_kc"))
              owner.context().getString(R.string.msg_failed_to_load_social_video_play_store)
            else owner.context().getString(R.string.msg_failed_to_load_social_video_reported)
          }:\n\n$localization"

          owner.inputView?.tvErrorMessage?.text = message
          owner.inputView?.tvErrorMessage?.visibility = View.VISIBLE
          Timber.e(error)

          // The path goes into the report text; when the error message contains the generic
          // phrase, its cause is reported instead, or the error itself if it has no cause.
          owner.errorReport.report(Exception("Social fetch error: $path ",
              (if (error.message?.contains("An error has occurred") != true) error else error.cause ?: error)))
        } else if (owner.inputView != null) {
          // Success is handled only while the input view exists; a null file shows a message
          // instead of adding any download.
          if (file == null) owner.showMessage(R.string.msg_no_video_available_for_download)
          else {
            // A non-master file with children becomes one download per child; otherwise the file
            // itself becomes a single download.
            if (!file.isMasterFile && !file.children.isNullOrEmpty()) {
              file.children?.forEach { owner.addDownload(owner.createDownload(it, path)) }
            } else {
              owner.addDownload(owner.createDownload(file, path))
            }
          }
        }
      }
      5 -> {
        owner as DownloadListFragment
        val path = argument as String
        owner.onDialogConfirmed(path)
      }
      else -> {
        // With a config, it is stored globally and the callback is told before another fetch whose
        // ReducerLambda kind 7 stores or logs the result; with null, the fetch is repeated through
        // a CallbackLambda carrying the callback.
        val holder = owner as AppConfigHolder
        val fetcher = holder.fetcher
        val callback = argument as ((Any?, Any?) -> Any?)?
        val config = a as AppConfig?
        if (config != null) {
          AppConfigHolder.config = config
          callback?.invoke(config, null)
          fetcher.fetch(io.reactivex.rxjava3.internal.operators.observable.h_2(21), ReducerLambda(holder, 7))
        } else {
          fetcher.fetch(io.reactivex.rxjava3.internal.operators.observable.h_2(21), CallbackLambda(holder, callback, 2))
        }
      }
    }
    return Unit
  }
}

/*
 * Lets page-fetch results be shown and queued without depending on a concrete fragment.
 * ErrorReport has one method, so a lambda can implement it, as DownloadInputFragment's does.
 */
package com.code.app.view.download

import android.content.Context
import commands.EnqueueCommand
import com.code.domain.app.model.MediaFile

/** A screen that shows the result of a page fetch (MultiStepLambda kind 4) and queues its files. */
interface DownloadInputHandler {
    /** The input panel; null once the screen's view is gone. */
    val inputView: DownloadInputView?
    val errorReport: ErrorReport
    fun context(): Context
    fun showMessage(res: Int)
    fun addDownload(command: EnqueueCommand)
    /** The download of file, found on the page at path. */
    fun createDownload(file: MediaFile, path: String): EnqueueCommand
}

/** Takes the errors a screen reports. */
fun interface ErrorReport {
    fun report(e: Throwable)
}

/*
 * Puts a command interface in front of a DownloadManager. Callers pass Command objects to
 * handleCommand, which turns each type into one or more manager calls, and results come back
 * through the nullable listener properties. Commands sent before a manager exists wait in
 * pendingCommands. connect then creates the manager, registers managerListener and drains that
 * queue. Every manager callback is relaunched on scope, so listeners run on the main dispatcher;
 * once release has run, every later command is dropped.
 */
package com.code.app.downloader

import adapter.FunctionAdapter
import android.content.Context
import android.os.DeadObjectException
import com.code.app.downloader.manager.DownloadClientFactory
import com.code.app.downloader.manager.DownloadListener
import com.code.app.downloader.manager.DownloadManager
import com.code.app.downloader.model.DownloadSummary
import com.code.app.downloader.model.DownloadUpdate
import com.code.app.downloader.model.FileInfo
import commands.CancelAllCommand
import commands.CancelCommand
import commands.ClearListCommand
import commands.Command
import commands.DeleteAllCommand
import commands.DeleteCommand
import commands.DeleteListCommand
import commands.EnqueueCommand
import commands.FetchInfoCommand
import commands.ListAllCommand
import commands.PageCommand
import commands.PauseAllCommand
import commands.PauseCommand
import commands.PauseListCommand
import commands.RemoveAllCommand
import commands.RemoveCommand
import commands.RemoveListCommand
import commands.ResumeAllCommand
import commands.ResumeCommand
import commands.ResumeListCommand
import commands.RetryCommand
import commands.SummaryCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.AppLogging
import paging.PageListener
import stats.createSummary
import java.io.Serializable
import java.util.concurrent.LinkedBlockingQueue

class DownloadClient(private val context: Context) : DownloadListener {

    /**
     * Listener properties are read when each launched callback runs. release clears
     * updateListener, pageListener and fileInfoListener but leaves summaryListener and
     * changeListener set.
     */
    var summaryListener: ((DownloadSummary) -> Unit)? = null
    var changeListener: ((old: DownloadUpdate?, new: DownloadUpdate) -> Unit)? = null
    var updateListener: (((update: DownloadUpdate, payload: Serializable?) -> Unit))? = null
    var fileInfoListener: FunctionAdapter? = null
    var pageListener: PageListener? = null
    /**
     * Only release sets this, under lock. Once true, handleCommand returns at once and connect no
     * longer drains pendingCommands.
     */
    var detached = false; private set

    private lateinit var downloadManager: DownloadManager

    /**
     * Holds commands that arrive before initialized is true; processCommands drains them in
     * arrival order.
     */
    private val pendingCommands = LinkedBlockingQueue<Command>()
    private val lock = Any()
    /**
     * Manager callbacks can arrive on any thread; each is relaunched here so listener code runs on
     * the main dispatcher.
     */
    internal val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Marks the client detached before unregistering, so a concurrent connect sees detached under
     * the same lock and skips the queue.
     */
    fun release() {
        synchronized(lock) {
            detached = true
        }
        // Coroutines already queued on scope read the listener fields only when they run, so the
        // ones cleared below are skipped.
        downloadManager.removeListener(managerListener)
        updateListener = null
        pageListener = null
        fileInfoListener = null
    }

    private var initialized = false

    /**
     * Idempotent: the init block already calls this, so later calls return at once unless
     * construction-time connect never completed.
     */
    fun connect() {
        if (initialized) return
        downloadManager = DownloadClientFactory.create(context)
        downloadManager.addListener(managerListener)
        initialized = true
        // Process pending commands if any
        synchronized(lock) {
            // While draining, initialized is already true, so each queued command runs directly
            // instead of being re-queued.
            if (!detached) processCommands()
        }
    }

    private fun processCommands() {
        var command: Command
        while (pendingCommands.size != 0) {
            // poll can still return null if another thread emptied the queue after the size check;
            // continue re-checks the size.
            command = pendingCommands.poll() ?: continue
            handleCommand(command)
        }
    }

    /**
     * Before initialization the command is queued and connect is called, which executes it. After
     * initialization it runs immediately, and any DeadObjectException drops it silently.
     */
    fun handleCommand(command: Command) {
        if (detached) return
        if (!initialized) {
            try {
                // This queue is unbounded, so put does not wait. If interrupted, AppLogging.e()
                // runs and the command is lost.
                pendingCommands.put(command)
            } catch (e: InterruptedException) {
                AppLogging.e()
            }
            connect()
            return
        }
        // Execute commands
        try {
            if (command is EnqueueCommand) {
                val url = command.url
                val fileName = command.fileName
                downloadManager.enqueue(fileName, url) { info, error ->
                    scope.launch {
                        // A null info becomes a FileInfo holding the requested url and the error,
                        // so the listener always gets a non-null value.
                        fileInfoListener?.invoke(info ?: FileInfo(url, "", 0L, error = error))
                    }
                }
                return
            } else if (command is FetchInfoCommand) {
                val id = command.id
                val request = command.request
                downloadManager.fetchFileInfo(id, request) { old, new ->
                    scope.launch {
                        changeListener?.invoke(old, new)
                    }
                }
                return
            } else if (command is SummaryCommand) {
                // The summary is computed on the calling thread; only its delivery to
                // summaryListener moves to scope.
                downloadManager.createSummary().let {
                    scope.launch {
                        summaryListener?.invoke(it)
                    }
                }
                return
            } else if (command is PageCommand) {
                val page = command.page
                val sortOrder = command.sortOrder
                val filterByStatus = command.filterByStatus
                val sortBy = command.sortBy
                // Pages are requested 20 items at a time. The listener gets the requested page
                // number back together with summary.filteredCount().
                downloadManager.loadPage(false, page, 20, sortOrder, filterByStatus, sortBy) { downloadList, summary ->
                    scope.launch {
                        pageListener?.onPageLoaded(downloadList, page, summary.filteredCount(), summary)
                    }
                }
            } else if (command is CancelCommand) {
                downloadManager.cancel(command.id)
            } else if (command is CancelAllCommand) {
                downloadManager.cancelAll()
                return
            } else if (command is RemoveCommand) {
                downloadManager.remove(command.id)
                return
            } else if (command is RemoveAllCommand) {
                // Commands that read downloadManager.downloads first check isInitialized and
                // otherwise do nothing; single-id commands call the manager without this check.
                if (!downloadManager.isInitialized()) return
                val list = downloadManager.downloads
                for (item in list) downloadManager.remove(item.id())
                return
            } else if (command is RemoveListCommand) {
                val list = command.ids
                if (!downloadManager.isInitialized()) return
                for (it in list) downloadManager.remove(it)
                return
            } else if (command is PauseCommand) {
                downloadManager.pause(command.id)
            } else if (command is PauseAllCommand) {
                if (downloadManager.isInitialized()) {
                    val list = downloadManager.downloads
                    for (item in list) downloadManager.pause(item.id())
                }
            } else if (command is ResumeAllCommand) {
                // Resumes each current download by id, mirroring PauseAllCommand.
                if (downloadManager.isInitialized()) downloadManager.downloads.forEach { downloadManager.resume(it.id()) }
            } else if (command is PauseListCommand) {
                val list = command.ids
                if (downloadManager.isInitialized()) {
                    for (it in list) downloadManager.pause(it)
                }
            } else if (command is ResumeCommand) {
                downloadManager.resume(command.id)
            } else if (command is ResumeListCommand) {
                val list = command.ids
                if (downloadManager.isInitialized()) {
                    for (it in list) downloadManager.resume(it)
                }
            } else if (command is RetryCommand) {
                downloadManager.retry(command.id)
                return
            } else if (command is ListAllCommand) {
                // Collects every current download id and passes them to cancelIds in one call.
                if (!downloadManager.isInitialized()) return
                val list = downloadManager.downloads
                val ids = list.map { it.id() }
                downloadManager.cancelIds(ids)
                return
            } else if (command is ClearListCommand) {
                downloadManager.cancelIds(command.ids)
                return
            } else if (command is DeleteCommand) {
                downloadManager.deleteFile(command.id)
                return
            } else if (command is DeleteAllCommand) {
                if (!downloadManager.isInitialized()) return
                val list = downloadManager.downloads
                val ids = list.map { it.id() }
                downloadManager.deleteIds(ids)
                return
            } else if (command is DeleteListCommand) {
                downloadManager.deleteIds(command.ids)
                return
            } else {
                AppLogging.d(command.toString())
                return
            }
        } catch (ignored: DeadObjectException) {
            // DeadObjectException is thrown when the remote process behind a binder call has died.
            // The command is abandoned and the call after the try block is skipped.
            return
        }
        // Reached only by the commands above that do not return
        com.google.android.gms.internal.play_billing.h_2.y(context)
    }

    /**
     * Hands a failed fetch for path to fileInfoListener, as EnqueueCommand's callback does.
     */
    fun handleFailed(info: FileInfo?, error: Throwable?, path: String) {
        // Unlike the enqueue callback, this runs on the caller's thread and is not relaunched on
        // scope.
        fileInfoListener?.invoke(info ?: FileInfo(path, "", 0L, error = error))
    }

    /**
     * Declared before the init block, so the object already exists when connect registers it
     * during construction.
     */
    private val managerListener = object : DownloadListener {

        override fun onUpdate(downloadUpdate: DownloadUpdate, extras: Serializable?) {
            scope.launch {
                updateListener?.invoke(downloadUpdate, extras)
            }
        }
    }

    /**
     * Runs after all property initializers above, so pendingCommands, lock, initialized and
     * managerListener are ready when connect uses them.
     */
    init {
        connect()
    }
}

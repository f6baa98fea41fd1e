/*
 * Defines the value objects a caller builds and hands to the download engine, which tells them
 * apart by type. Most actions come in three forms: one id, all downloads, or a list of ids.
 */
package commands

import app.request.DownloadRequest
import com.code.app.downloader.model.DownloadStatus

/** A request to the download engine, sent through DownloadClient.handleCommand. */
interface Command

/**
 * Starts downloading url into the download folder as fileName (guessed from the URL when blank);
 * path is the page the file was found on, if any.
 */
data class EnqueueCommand(val url: String, val fileName: String, val path: String = "") : Command

/** Re-reads the size of download id, with request or else its own request. */
data class FetchInfoCommand(val id: Int, val request: DownloadRequest? = null) : Command

/** Asks for the counts of the downloads by status. */
class SummaryCommand : Command

/**
 * Asks for one page of downloads. sortOrder 0 is ascending, else descending; sortBy 0 is the id
 * (the order added), 1 the file name, 2 the size; a null filterByStatus keeps every status.
 */
data class PageCommand(
    val page: Int,
    val sortOrder: Int = 0,
    val filterByStatus: DownloadStatus? = null,
    val sortBy: Int = 0
) : Command

/**
 * The ids are the download ids that FetchInfoCommand also takes. The argument-less commands are
 * plain classes, so two separate instances never compare equal.
 */
data class CancelCommand(val id: Int) : Command
class CancelAllCommand : Command
data class RemoveCommand(val id: Int) : Command
class RemoveAllCommand : Command
data class RemoveListCommand(val ids: List<Int>) : Command
data class PauseCommand(val id: Int) : Command
class PauseAllCommand : Command
data class PauseListCommand(val ids: List<Int>) : Command
data class ResumeCommand(val id: Int) : Command
class ResumeAllCommand : Command
data class ResumeListCommand(val ids: List<Int>) : Command
data class RetryCommand(val id: Int) : Command
/**
 * ListAllCommand carries nothing, and ClearListCommand exists only in its list form.
 */
class ListAllCommand : Command
data class ClearListCommand(val ids: List<Int>) : Command
data class DeleteCommand(val id: Int) : Command
class DeleteAllCommand : Command
data class DeleteListCommand(val ids: List<Int>) : Command

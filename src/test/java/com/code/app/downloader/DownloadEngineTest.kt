/*
 * Drives the downloader end to end against TestServer. DownloadClient turns commands into engine
 * work, the manager from DownloadClientFactory exposes updates and downloads, and waitUntil pumps
 * the main looper until a state is reached. The tests cover pause, resume with a Range, retry,
 * delete, list and query commands, notification buttons, reloading saved downloads at start, and
 * MultiStepLambda callbacks. Ids are expected as 1, 2, 3 in enqueue order, and the server is shut
 * down after each test.
 */
package com.code.app.downloader

import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import app.coroutines.MultiStepLambda
import com.code.app.downloader.manager.DownloadClientFactory
import com.code.app.downloader.manager.DownloadManager
import com.code.app.downloader.model.DownloadStatus.*
import com.code.app.downloader.model.*
import commands.*
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import kotlinx.coroutines.cancel
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class DownloadEngineTest {
    val ctx = RuntimeEnvironment.getApplication()
    val web = TestServer()
    val client by lazy { DownloadClient(ctx) }
    /**
     * Lazy so that startUpReloadsSavedDownloadsAndContinuesPendingOnes can run an earlier
     * DownloadManager first; the first touch then builds a manager that loads what the earlier one
     * saved.
     */
    val manager by lazy { DownloadClientFactory.create(ctx) }

    @After
    fun stop() = web.server.shutdown()

    /**
     * Null once the id is gone from updates, as after a delete.
     */
    fun status(id: Int) = manager.updates.firstOrNull { it.id == id }?.status
    fun bytes(id: Int) = File(manager.updates.first { it.id == id }.file).readBytes()

    /**
     * Enqueues /slow.bin and returns only once bytes have arrived, so the caller acts on a running
     * download. The id is the one the engine is expected to assign.
     */
    fun startSlow(id: Int) {
        client.handleCommand(EnqueueCommand(web.url("/slow.bin"), ""))
        waitUntil { manager.updates.any { it.id == id && it.status == DOWNLOADING && it.downloaded > 0 } }
    }

    @Test
    fun pauseKeepsPartResumeSendsRangeRetryRestartsDeleteRemovesFile() {
        startSlow(1)
        client.handleCommand(PauseCommand(1))
        // Pause takes effect within handleCommand, since the status is checked right away.
        assertEquals(PAUSED, status(1))
        // The partial data stays on disk under download_parts while the download is paused.
        assertTrue(File(ctx.filesDir, "download_parts/1.1.data").length() > 0)
        client.handleCommand(ResumeCommand(1))
        waitUntil { status(1) == COMPLETED }
        assertArrayEquals(web.files["/slow.bin"], bytes(1))
        // The resume request began past byte 0.
        assertFalse(web.ranges.last().endsWith("=0-"))

        client.handleCommand(EnqueueCommand(web.url("/flaky"), ""))
        // /flaky answers 500 to its first request only, so the first attempt fails and the retry
        // succeeds.
        waitUntil { status(2) == FAILED }
        client.handleCommand(RetryCommand(2))
        waitUntil { status(2) == COMPLETED }
        assertArrayEquals(web.files["/flaky"], bytes(2))
        // Read before the delete, because the delete also removes the entry from updates.
        val file = File(manager.updates[1].file)
        client.handleCommand(DeleteCommand(2))
        assertFalse(file.exists())
        assertNull(status(2))
    }

    @Test
    fun listAndQueryCommandsReachTheEngineUntilRelease() {
        for (p in listOf("/a.bin", "/b.bin")) client.handleCommand(EnqueueCommand(web.url(p), ""))
        waitUntil { status(1) == COMPLETED && status(2) == COMPLETED }
        startSlow(3)
        val got = mutableListOf<Any?>()
        // Each listener adds one entry to got, so the three commands below should give three
        // entries.
        client.summaryListener = { got.add(it.counts) }
        client.pageListener = paging.PageListener { list, _, n, _ -> got.add(list.map { it.id } + n) }
        client.changeListener = { old, new -> got.add(old!!.id to new.total) }
        client.handleCommand(SummaryCommand())
        client.handleCommand(PageCommand(0, 1, COMPLETED, 0))
        client.handleCommand(FetchInfoCommand(2))
        waitUntil { got.size == 3 }
        // Summary counts per status, 2 completed and 1 running. The page gives ids 2 and 1 and
        // then n, 2. FetchInfo for id 2 pairs it with /b.bin's total of 5000 bytes.
        assertEquals(listOf(mapOf(COMPLETED to 2, DOWNLOADING to 1), listOf(2, 1, 2), 2 to 5000L), got)

        client.handleCommand(PauseListCommand(listOf(3)))
        assertEquals(PAUSED, status(3))
        client.handleCommand(ResumeListCommand(listOf(3)))
        client.handleCommand(ClearListCommand(listOf(3)))
        // Clearing a resumed download leaves it CANCELLED.
        assertEquals(CANCELLED, status(3))
        val kept = File(manager.updates[0].file)
        client.handleCommand(RemoveListCommand(listOf(1)))
        // Removing from the list keeps the downloaded file on disk.
        assertTrue(kept.exists())
        // After release, this client's DeleteAll no longer reaches the engine, so ids 2 and 3
        // remain; only a fresh client's DeleteAll empties the list.
        client.release()
        client.handleCommand(DeleteAllCommand())
        assertEquals(listOf(2, 3), manager.downloads.map { it.id() })
        DownloadClient(ctx).handleCommand(DeleteAllCommand())
        assertTrue(manager.downloads.isEmpty())
    }

    @Test
    fun notificationButtonsActOnRunningDownloads() {
        // Starts the download through MainActivity's input screen, so the engine shows its
        // progress notification.
        web.main("/slow.bin")
        waitUntil { manager.updates.any { it.status == DOWNLOADING && it.downloaded > 0 } }
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        fun press(channel: String, button: Int) {
            // Sends the PendingIntent of the given button on the single notification in that
            // channel.
            shown.allNotifications.single { it.channelId == channel }.actions[button].actionIntent.send()
            // The condition holds at once, so this only idles the main looper one time so that the
            // intent is handled.
            waitUntil { true }
        }
        press("download_progress", 0)
        assertEquals(PAUSED, status(1))
        // Button 2 of the paused download's notification lets it run to completion.
        press("download_progress", 2)
        waitUntil { status(1) == COMPLETED }
        assertArrayEquals(web.files["/slow.bin"], bytes(1))
        client.handleCommand(EnqueueCommand(web.url("/flaky"), ""))
        waitUntil { status(2) == FAILED }
        // Button 0 of the failure notification brings download 2 to completion.
        press("download_failed", 0)
        waitUntil { status(2) == COMPLETED }
        // With every download finished, no notification is left.
        assertTrue(shown.allNotifications.isEmpty())
        startSlow(3)
        press("download_progress", 1)
        // After button 1, download 3 is left PAUSED while the first two stay completed.
        assertEquals(listOf(COMPLETED, COMPLETED, PAUSED), manager.updates.map { it.status })
    }

    @Test
    fun startUpReloadsSavedDownloadsAndContinuesPendingOnes() {
        // An earlier DownloadManager on the same context; the lazy manager later finds its saved
        // downloads.
        val earlier = DownloadManager(ctx).apply { loadPersistedDownloads() }
        earlier.enqueue("", web.url("/a.bin")) { _, _ -> }
        waitUntil { earlier.updates.firstOrNull()?.status == COMPLETED }
        earlier.enqueue("", web.url("/slow.bin")) { _, _ -> }
        waitUntil { (earlier.updates.getOrNull(1)?.downloaded ?: 0) > 0 }
        // Cancelling its scope stops /slow.bin partway, leaving that download unfinished.
        earlier.scope.cancel()

        // Touching manager here builds it, and it finishes both the completed and the interrupted
        // download.
        waitUntil { manager.updates.map { it.status } == listOf(COMPLETED, COMPLETED) }
        assertArrayEquals(web.files["/slow.bin"], bytes(2))
        // The continued download asked for a later offset, not a fresh start.
        assertFalse(web.ranges.last().endsWith("=0-"))
    }

    @Test
    fun multiStepLambdaForwardsFailuresStampsPathsAndTellsIdle() {
        val got = mutableListOf<FileInfo>()
        client.fileInfoListener = { got.add(it as FileInfo) }
        val error = IOException()
        // Invoked with an error, this delivers a FileInfo whose url is "p1" and whose error is
        // that exception.
        MultiStepLambda(1, client, "p1").invoke(null, error)
        // This chain forwards the FileInfo with its path set to the given string.
        MultiStepLambda(3, MultiStepLambda(1, client, ""), "/d/clip.mp4")
            .invoke(FileInfo("u", "clip.mp4"), null)
        waitUntil { got.size == 2 }
        assertEquals("p1", got[0].url)
        assertSame(error, got[0].error)
        assertEquals("/d/clip.mp4", got[1].path)

        val idle = mutableListOf<Boolean>()
        startSlow(1)
        // Asked while download 1 runs, the callback gets false; asked again after it completes, it
        // gets true.
        MultiStepLambda(2, { it: Boolean -> idle.add(it) }, manager).invoke(null, null)
        waitUntil { status(1) == COMPLETED }
        MultiStepLambda(2, { it: Boolean -> idle.add(it) }, manager).invoke(null, null)
        assertEquals(listOf(false, true), idle)
    }
}

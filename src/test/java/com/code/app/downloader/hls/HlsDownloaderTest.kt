/*
 * Tests HlsDownloader against a MockWebServer whose routes map paths to handlers and whose
 * requests are all recorded. fetchNow turns fetch's callback into a blocking result with a 10 s
 * limit, and the listener records cancel and error events as strings ending in id 7. The cases are
 * master playlist variants and choosing one by chunkSize, three attempts on a failing playlist,
 * byte-range segments merged in order with one retry, muxing an audio group with the video, and
 * cancellation.
 */
package com.code.app.downloader.hls

import android.media.MediaExtractor
import android.media.MediaFormat
import com.code.app.downloader.model.Dimensions
import com.code.app.downloader.model.DownloadStatus.CANCELLED
import com.code.app.downloader.model.DownloadStatus.COMPLETED
import com.code.app.downloader.model.DownloadStatus.FAILED
import com.code.app.downloader.model.FileInfo
import exceptions.HlsFetchException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.InetAddress
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HlsDownloaderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Filled per test before fetching; a path without a route gets a 404.
     */
    private val routes = HashMap<String, (RecordedRequest) -> MockResponse>()
    /**
     * Synchronized because the dispatcher appends on server threads while the test reads.
     */
    private val requests = Collections.synchronizedList(mutableListOf<RecordedRequest>())
    private val events = Collections.synchronizedList(mutableListOf<String>())
    /**
     * The output path; the muxing test also expects out.path with .v and .a suffixes.
     */
    private val out = File(context.cacheDir, "out.ts")

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return routes[request.path]?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun stop() = server.shutdown()

    private fun url(path: String) = server.url(path).toString()

    private fun serve(path: String, body: String) {
        routes[path] = { MockResponse().setBody(body) }
    }

    /**
     * Locks the list while iterating, since Collections.synchronizedList guards only single calls.
     */
    private fun count(path: String) = synchronized(requests) { requests.count { it.path == path } }

    private fun downloader(chunkSize: Long = 0L) =
        HlsDownloader(context, CoroutineScope(Dispatchers.IO), 7, chunkSize).apply {
            listener = object : HlsListener {
                override fun onCancelRequested(id: Int) { events += "requested $id" }
                override fun onCancelled(id: Int) { events += "cancelled $id" }
                override fun onError(error: Throwable, id: Int) { events += "${error.javaClass.simpleName} $id" }
            }
        }

    private fun HlsDownloader.fetchNow(path: String, save: Boolean): Pair<FileInfo?, Throwable?> {
        val result = CompletableFuture<Pair<FileInfo?, Throwable?>>()
        // The callback may arrive on another thread; the future carries the pair back to the test
        // thread.
        fetch(url(path), out.path, save) { info, error -> result.complete(info to error) }
        return result.get(10, TimeUnit.SECONDS)
    }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // check throws IllegalStateException once 15 s have passed; until then the loop sleeps 20
        // ms between checks.
        while (!what()) check(System.currentTimeMillis() < end).also { Thread.sleep(20) }
    }

    @Test
    fun masterPlaylistListsVariantsChoosesOneAndFailsAfterThreeTries() {
        serve("/h/m.m3u8", """
            #EXTM3U
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",NAME="en",DEFAULT=YES,URI="audio/en.m3u8"
            #EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360
            /low/v.m3u8
            #EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=1,BANDWIDTH=2000000,RESOLUTION=1280x720,AUDIO="aud"
            ${url("/hi/v.m3u8")}
        """.trimIndent())
        val info = downloader().fetchNow("/h/m.m3u8", false).first!!
        assertTrue(info.hasVariants)
        // Variants come back highest bandwidth first, so hi precedes low.
        val (hi, low) = info.subFiles!!
        // hi's size is BANDWIDTH, not the earlier AVERAGE-BANDWIDTH=1. Its audio URI resolves
        // against the master playlist's directory /h/.
        assertEquals(listOf(url("/hi/v.m3u8"), 2000000L, "1280x720", Dimensions(1280, 720), url("/h/audio/en.m3u8")),
            listOf(hi.url, hi.size, hi.resolution, hi.dimensions, hi.audioUrl))
        // The absolute path /low/v.m3u8 resolves against the server root, and a variant without
        // AUDIO has a null audioUrl.
        assertEquals(listOf(url("/low/v.m3u8"), 800000L, null), listOf(low.url, low.size, low.audioUrl))

        // A chunkSize equal to a variant's bandwidth chooses that variant, and its download starts.
        val chosen = downloader(800000L)
        assertEquals(url("/low/v.m3u8"), chosen.fetchNow("/h/m.m3u8", true).first!!.url)
        waitFor { events.isNotEmpty() }
        // /low/v.m3u8 has no route, so the chosen variant's download fails with
        // FileNotFoundException and status FAILED.
        assertEquals(listOf("FileNotFoundException 7", FAILED), events + chosen.status)

        routes["/bad.m3u8"] = { MockResponse().setResponseCode(500) }
        assertTrue(downloader().fetchNow("/bad.m3u8", false).second is HlsFetchException)
        waitFor { "HlsFetchException 7" in events }
        // A playlist that answers 500 is requested three times in all before HlsFetchException.
        assertEquals(3, count("/bad.m3u8"))
    }

    @Test
    fun mediaPlaylistSegmentsWithByteRangesAreMergedInOrder() {
        val data = ByteArray(32) { it.toByte() }
        // 4@0 is bytes 0-3; 5 with no offset continues right after, bytes 4-8; 3@20 is bytes
        // 20-22.
        serve("/p.m3u8", """
            #EXTM3U
            #EXTINF:1,
            #EXT-X-BYTERANGE:4@0
            data.bin
            #EXT-X-BYTERANGE:5
            data.bin
            #EXT-X-BYTERANGE:3@20
            data.bin
            flaky.ts
            #EXT-X-ENDLIST
        """.trimIndent())
        // The Range end is inclusive, so to + 1 is the exclusive end that copyOfRange needs.
        routes["/data.bin"] = { r ->
            val (from, to) = r.getHeader("Range")!!.removePrefix("bytes=").split('-').map { it.toInt() }
            MockResponse().setResponseCode(206).setBody(Buffer().write(data.copyOfRange(from, to + 1)))
        }
        routes["/flaky.ts"] = { MockResponse().setResponseCode(if (count("/flaky.ts") == 1) 500 else 200).setBody("ABCD") }
        val d = downloader()
        d.fetchNow("/p.m3u8", true)
        waitFor { d.status == COMPLETED }
        // The output is the ranges in playlist order, 9 + 3 + 4 = 16 bytes, even though the
        // segment requests are compared as an unordered set.
        assertArrayEquals(data.copyOfRange(0, 9) + data.copyOfRange(20, 23) + "ABCD".toByteArray(), out.readBytes())
        assertEquals(setOf("bytes=0-3", "bytes=4-8", "bytes=20-22"),
            requests.filter { it.path == "/data.bin" }.map { it.getHeader("Range") }.toSet())
        // Two requests for flaky.ts, the failed one and its retry; a whole segment is fetched
        // without a Range.
        assertEquals(listOf(2, null), listOf(count("/flaky.ts"), requests.first { it.path == "/flaky.ts" }.getHeader("Range")))
        // No seg_ files are left in the cache dir after merging.
        assertTrue(context.cacheDir.walk().none { it.name.startsWith("seg_") })
    }

    /** The framework lets a track that is not selected be unselected; ShadowMediaExtractor throws. */
    @Implements(MediaExtractor::class)
    class LenientExtractor : ShadowMediaExtractor() {
        @Implementation
        override fun unselectTrack(index: Int) {
            // Whatever the shadow throws is discarded, so the call always returns.
            runCatching { super.unselectTrack(index) }
        }
    }

    @Test
    @Config(shadows = [LenientExtractor::class])
    fun audioGroupIsFetchedAndMuxedWithTheVideo() {
        // One variant with audio group "a"; v.m3u8 and a.m3u8 resolve against the server root.
        serve("/av.m3u8", "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"en\",URI=\"a.m3u8\"\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=640x360,AUDIO=\"a\"\nv.m3u8\n")
        serve("/v.m3u8", "#EXTM3U\n#EXTINF:1,\nv.ts\n")
        serve("/a.m3u8", "#EXTM3U\n#EXTINF:1,\na.ts\n")
        serve("/v.ts", "VIDEO")
        serve("/a.ts", "AUDIO")
        // The shadow extractor gives these samples for the merged video and audio files.
        val video = ByteArray(100) { it.toByte() }
        // The shadow extractor answers for out.path plus ".v" and ".a", the paths the merged video
        // and audio are expected at.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("${out.path}.v"),
            MediaFormat.createVideoFormat("video/avc", 640, 360), video)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("${out.path}.a"),
            MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), ByteArray(40))
        val d = downloader()
        d.fetchNow("/av.m3u8", true)
        // Stops on success or on the first listener event, so an error does not wait out the full
        // 15 s.
        waitFor { d.status == COMPLETED || events.isNotEmpty() }
        assertEquals(listOf<String>(), events)
        // The audio segment is fetched exactly once.
        assertEquals(1, count("/a.ts"))
        // 140 bytes is the 100 video sample bytes plus the 40 audio sample bytes of the shadow
        // tracks.
        assertEquals(140L, out.length())
        // The video samples come first in the output.
        assertArrayEquals(video, out.readBytes().copyOf(100))
        // The .v and .a files are gone once muxing is done.
        assertTrue(!File("${out.path}.v").exists() && !File("${out.path}.a").exists())
    }

    @Test
    fun cancelEndsTheDownloadAndReleasesItsStates() = runBlocking {
        serve("/c.m3u8", "#EXTM3U\n#EXTINF:1,\nc.ts\n")
        // c.ts always answers 500, so the download cannot finish before the cancel.
        routes["/c.ts"] = { MockResponse().setResponseCode(500) }
        val d = downloader()
        d.fetchNow("/c.m3u8", true)
        waitFor { count("/c.ts") == 1 }
        // Taken before cancelling, because the cancel clears videoState.
        val state = d.videoState!!
        d.cancelJob()
        assertEquals(CANCELLED, d.status)
        // Only the cancel request and its completion are heard, in that order, with no error from
        // the failing segment.
        assertEquals(listOf("requested 7", "cancelled 7"), events)
        // The state that was taken has its session and job cleared and its own status set to
        // CANCELLED.
        assertEquals(listOf(null, null, CANCELLED), listOf(state.session, state.job, state.status))
        assertEquals(listOf(null, null, null, null), listOf(d.downloadJob, d.pendingJob, d.videoState, d.audioState))
        // Cancelled while its playlist is fetched, a download fetches it no more.
        routes["/slow.m3u8"] = { MockResponse().setBody("#EXTM3U\n").setHeadersDelay(1, TimeUnit.SECONDS) }
        val slow = downloader()
        slow.fetch(url("/slow.m3u8"), out.path, true) { _, _ -> }
        waitFor { count("/slow.m3u8") == 1 }
        slow.cancelJob()
        // Long enough for a retry of the playlist request to have been sent, had the cancel not
        // stopped it.
        Thread.sleep(500)
        assertEquals(1, count("/slow.m3u8"))
    }
}

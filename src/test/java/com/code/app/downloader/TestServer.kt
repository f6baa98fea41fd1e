/*
 * A MockWebServer dispatcher that serves fixed byte files, HTML pages and error paths, and records
 * every Range header it sees. main() feeds URLs to MainActivity's download screen, and waitUntil
 * polls a condition while pumping the main looper. The server starts on a free loopback port at
 * construction, so each test instance has its own.
 */
package com.code.app.downloader

import android.os.Looper
import com.code.app.R
import com.code.app.view.download.DownloadInputFragment
import com.code.app.view.main.MainActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * Files on 127.0.0.1 that honour Range; /slow.bin is slow, /flaky fails once, /403 is forbidden.
 * [pages] are HTML; [pageRequest] is the last request for one.
 */
class TestServer : Dispatcher() {
    /**
     * Byte i of each file is (i * 7) cut to a byte, so the content is fixed, and any offset slip
     * changes the bytes that are compared.
     */
    val files = mapOf("/a.bin" to 3000, "/b.bin" to 5000, "/slow.bin" to 300_000, "/flaky" to 100)
        .plus(listOf("/a.png", "/b.jpg", "/v.mp4", "/s.mp3", "/t.txt").map { it to 9 })
        .mapValues { (_, n) -> ByteArray(n) { (it * 7).toByte() } }
    val pages = mutableMapOf<String, String>()
    var pageRequest: RecordedRequest? = null
    val ranges = mutableListOf<String>()
    /**
     * Becomes true on the first /flaky request; every later request succeeds.
     */
    private var failed = false
    val server = MockWebServer().apply { dispatcher = this@TestServer; start(InetAddress.getByName("127.0.0.1"), 0) }

    fun url(path: String) = server.url(path).toString()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path!!
        // Pages are checked before files and error paths.
        pages[path]?.let { pageRequest = request; return MockResponse().setBody(it) }
        // also sets failed only after its old value has been read, so only the first /flaky
        // request gets a 500.
        if (path == "/403" || (path == "/flaky" && !failed.also { failed = true }))
            return MockResponse().setResponseCode(if (path == "/403") 403 else 500)
        val body = files[path] ?: return MockResponse().setResponseCode(404)
        val range = request.getHeader("Range") ?: ""
        // dispatch runs on server threads, so additions are synchronized.
        synchronized(ranges) { ranges.add(range) }
        // Only the open-ended "bytes=N-" form is parsed: "bytes=100-" gives 100, while "bytes=1-5"
        // fails toIntOrNull and gives 0.
        val from = range.removePrefix("bytes=").removeSuffix("-").toIntOrNull() ?: 0
        // A ranged body holds bytes from..size-1. Only a full /slow.bin request is throttled to
        // 8192 bytes per 100 ms, about 3.7 s for 300000 bytes, so a resumed one finishes quickly.
        return MockResponse().setResponseCode(if (from > 0) 206 else 200)
            .setBody(Buffer().write(body, from, body.size - from))
            .apply { if (path == "/slow.bin" && from == 0) throttleBody(8192, 100, TimeUnit.MILLISECONDS) }
    }
}

/** MainActivity, with the files at paths entered on its download screen. */
fun TestServer.main(vararg paths: String): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
    val screen = it.supportFragmentManager.findFragmentById(R.id.content_frame) as DownloadInputFragment
    // Each path goes through the screen's download, as if a user had entered the URL.
    paths.forEach { path -> screen.download(url(path)) }
}

/** Runs the main looper until cond holds, 10 s at most. */
fun waitUntil(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Idling first lets posted main-thread work run before each check.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        // Throws IllegalStateException("timed out") once 10 s have passed.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

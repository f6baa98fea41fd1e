/*
 * Drives the download input screen inside a bare activity against a local test server and checks
 * what reaches the file list: downloaded files, per-item error messages and hints, and page-fetch
 * errors shown in the error text view. URLs go in through the URL field and the download button.
 * Finished downloads are read from the shared download manager's updates, and waitUntil polls
 * until the asynchronous work settles. Expected texts are built from string resources with s() and
 * m(); m() joins a resource message and a cause with a blank line.
 */
package com.code.app.view.download

import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.config.AppConfigHolder
import app.coroutines.MultiStepLambda
import app.fetch.*
import app.restrict.*
import com.code.app.R
import com.code.app.R.string.*
import com.code.app.downloader.TestServer
import com.code.app.downloader.main
import com.code.app.downloader.manager.DownloadClientFactory
import com.code.app.downloader.model.DownloadStatus.COMPLETED
import com.code.app.downloader.model.FileInfo
import com.code.app.downloader.waitUntil
import com.code.domain.app.model.AppConfig
import com.code.domain.app.model.ContentSelector
import errors.ForbiddenException
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.net.URL
import javax.net.ssl.SSLPeerUnverifiedException

@RunWith(RobolectricTestRunner::class)
class DownloadInputFragmentTest {
    private val web = TestServer()
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val screen = DownloadInputFragment().also {
        // commitNow attaches the fragment while the field is set up, so its view exists in every
        // test.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }
    private val manager = DownloadClientFactory.create(activity)
    private val view get() = screen.requireView()
    private val files get() = screen.fileAdapter!!
    private fun s(id: Int, vararg args: Any) = activity.getString(id, *args)
    private fun m(id: Int, cause: String) = "${s(id)}\n\n$cause"

    @After
    fun stop() {
        web.server.shutdown()
        // Removes the Timber tree that one test plants, so it collects no logs in later tests.
        Timber.uprootAll()
    }

    private fun enter(url: String) {
        view.findViewById<TextView>(R.id.etUrl).text = url
        view.findViewById<View>(R.id.btnDownload).performClick()
    }

    @Test
    fun enteredUrlsLandInTheDownloadFolderAndAreCounted() {
        enter(web.url("/a.bin"))
        enter(web.url("/b.bin"))
        // Waits for both conditions, two list rows and every update COMPLETED, before the files
        // and the count text are compared.
        waitUntil { files.fileCount == 2 && manager.updates.all { it.status == COMPLETED } }
        assertEquals(s(download_file_count, 2), files.tvFileInfo.text)
        for (u in manager.updates) {
            assertEquals(manager.folder, File(u.file).parentFile)
            // Each saved file sits directly in the manager's folder and holds the exact bytes
            // served for its URL path.
            assertArrayEquals(web.files[URL(u.url).path], File(u.file).readBytes())
        }
    }

    @Test
    fun failedResultsShowTheirMessages() {
        enter(web.url("/403"))
        enter(web.url("/gone"))
        // An empty URL still makes a list entry; its message mentions URL.
        enter("")
        // Results go straight to the client's listener: an SSL failure becomes an entry with a
        // hint, and null adds nothing, so four entries are counted.
        screen.client.fileInfoListener!!(FileInfo("ssl", "", error = SSLPeerUnverifiedException("")))
        screen.client.fileInfoListener!!(null)
        waitUntil { files.fileCount == 4 }
        fun at(url: String) = files.files.first { it.url == url }
        val (forbidden, gone) = listOf("/403", "/gone").map { at(web.url(it)) }
        assertTrue(forbidden.error is ForbiddenException)
        assertEquals(s(download_forbidden), forbidden.errorMessage)
        // A not-found result puts the URL on its own line after the message.
        assertEquals(s(download_not_found) + "\n" + gone.url, gone.errorMessage)
        assertTrue(at("").errorMessage!!.contains("URL"))
        assertEquals(s(download_ssl_hint), at("ssl").errorHint)
        assertEquals(s(download_file_count, 4), files.tvFileInfo.text)
    }

    @Test
    fun pageFetchErrorsShowTheMessageOfTheirCauseAndAreReported() {
        val reported = mutableListOf<Throwable>()
        Timber.plant(object : Timber.Tree() {
            override fun log(p: Int, tag: String?, m: String, t: Throwable?) {
                // Keeps the cause of every throwable logged with a message starting "Social",
                // which is how the screen reports fetch errors.
                if (t?.message?.startsWith("Social") == true) reported.add(t.cause!!)
            }
        })
        val net = IOException("net")
        // Typed errors show their own resource plus their message. An IllegalStateException shows
        // only the generic failure. A generic-message Exception is shown as no public access, with
        // that message.
        val cases = listOf(
            NoAccessException("gone") to m(msg_no_public_access_social, "gone"),
            LoginRequiredException("sign in") to m(msg_social_video_login_required, "sign in"),
            AgeRestrictedException("18+") to m(msg_social_video_age_restricted, "18+"),
            IllegalStateException("boom") to s(msg_failed_to_load_social_video),
            Exception("An error has occurred", net) to m(msg_no_public_access_social, "An error has occurred"),
        )
        val message = view.findViewById<TextView>(R.id.tvErrorMessage)
        for ((error, text) in cases) {
            // Feeds a null result with the case's error to the screen. The shown text is the
            // reported prefix, a colon, a blank line, then the case text.
            MultiStepLambda(4, screen, "p").invoke(null, error)
            assertEquals("${s(msg_failed_to_load_social_video_reported)}:\n\n$text", message.text)
        }
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.view_bottom_line).visibility)
        // The first four errors are reported as they are; the last is reported as its IOException
        // cause.
        assertEquals(cases.dropLast(1).map { it.first } + net, reported)
    }

    @Test
    fun pagesOfServedSitesAreFetchedAsTheUserAndWhatTheyHoldIsQueued() {
        val main = web.main()
        // The selector's pattern matches the server's host, so page requests use its user agent.
        AppConfigHolder.config = AppConfig(selectors = listOf(ContentSelector("^localhost$", uamob = "UA")))
        val page = web.url("/page")
        CookieManager.getInstance().setCookie(page, "s=1")
        // og:video is relative and resolved against the page; og:image is found even with its
        // attributes reversed and in single quotes.
        web.pages["/page"] = "<!DOCTYPE html><meta property=\"og:video\" content=\"/v.mp4\"><meta content=\"${web.url("/a.bin")}\" name='og:image'>"
        web.pages["/none"] = "<html><p>none</p></html>"
        val screen = main.supportFragmentManager.findFragmentById(R.id.content_frame) as DownloadInputFragment
        screen.download(page)
        waitUntil { screen.fileAdapter!!.fileCount == 2 }
        // Both queued entries keep the page URL as their path.
        assertEquals(listOf(page, page), screen.fileAdapter!!.files.map { it.path })
        // The page was requested with the selector's user agent and the cookie stored for it.
        assertEquals("UA s=1", web.pageRequest!!.run { "${getHeader("User-Agent")} ${getHeader("Cookie")}" })
        screen.download(web.url("/t.txt")) // not HTML: the file itself
        waitUntil { manager.updates.size == 3 && manager.updates.all { it.status == COMPLETED } }
        assertEquals(listOf("v.mp4", "a.bin", "t.txt"), manager.updates.map { File(it.file).name })
        screen.download(web.url("/none"))
        // A page with no media shows a toast instead of queuing anything.
        waitUntil { ShadowToast.getTextOfLatestToast() == s(msg_no_video_available_for_download) }
        screen.download(web.url("/403"))
        val message = main.findViewById<TextView>(R.id.tvErrorMessage)
        // A 403 page is shown as private, with the HTTP status as its cause.
        waitUntil { message.text == "${s(msg_failed_to_load_social_video_reported)}:\n\n${m(msg_social_video_private, "HTTP 403")}" }
    }
}

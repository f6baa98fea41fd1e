/*
 * Drives the download screen. onCreate makes a DownloadClient whose file results reach
 * handleResult. The view setup builds the file list and wires the button to download, and onResume
 * may fill the URL from the clipboard. download picks one of three routes by the site's selector:
 * a sign-in offer, a page fetch or a plain enqueue. A page fetch reads the response on the IO
 * dispatcher inside the client's scope and turns it into MediaFile objects or a user-facing error.
 * It hands both to MultiStepLambda kind 4, which gets this fragment as its DownloadInputHandler.
 */
package com.code.app.view.download

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.AppConfigHolder
import app.coroutines.MultiStepLambda
import app.fetch.NoAccessException
import app.fetch.PrivateContentException
import app.restrict.LoginRequiredException
import app.ui.AndroidUtils
import com.code.app.downloader.DownloadClient
import com.code.app.downloader.manager.DownloadClientFactory
import com.code.domain.app.model.MediaFile
import commands.EnqueueCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.AppLogging
import network.HttpStatusException
import okio.buffer
import okio.source
import preference.PreferenceUtils
import prompt.offerSignIn
import selector.ContentSelectors
import social.LoginUtils
import ui.viewer.BoundFunctionAdapter
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.URL

/**
 * The download screen: the user enters a URL and asks for it, and the files the engine fetched are
 * listed with their count. It also shows what a page fetch found (DownloadInputHandler).
 */
class DownloadInputFragment : Fragment(), DownloadInputHandler, SignInPromptHost {

    var fileAdapter: FileInfoAdapter? = null
    override var inputView: DownloadInputView? = null
    override val errorReport = ErrorReport { AppLogging.error(it) }
    /**
     * Set once in onCreate; reading it earlier throws.
     */
    lateinit var client: DownloadClient
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        client = DownloadClient(requireContext())
        // The client's FileInfo results go to this fragment's handleResult(FileInfo) through a
        // bound-function adapter.
        client.fileInfoListener = BoundFunctionAdapter(
            1, this, DownloadInputFragment::class.java, "handleResult",
            "handleResult(Lcom/code/app/downloader/model/FileInfo;)V", 0, 2
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_download_input, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The layout's root must be a DownloadInputView, or this cast throws.
        inputView = view as DownloadInputView
        val tvFileInfo = view.findViewById<TextView>(R.id.tvFileInfo)
        // The count shows zero until files arrive.
        tvFileInfo.text = getString(R.string.download_file_count, 0)
        fileAdapter = FileInfoAdapter(tvFileInfo)
        view.findViewById<RecyclerView>(R.id.rvFiles).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = fileAdapter
        }
        val etUrl = view.findViewById<EditText>(R.id.etUrl)
        // The field is read and trimmed at click time, so a blank field sends an empty string.
        view.findViewById<View>(R.id.btnDownload).setOnClickListener { download(etUrl.text.toString().trim()) }
    }

    /** A copied link of a served site fills the URL field when the screen comes up (ClipboardWatcher brings it up). */
    override fun onResume() {
        super.onResume()
        // Nothing changes when the clipboard holds no URL.
        val url = AndroidUtils.getClipboardUrl(requireContext()) ?: return
        // Autofill is on unless the user turned it off; a missing key reads as true.
        val autofill = PreferenceUtils.get(requireContext()).getBoolean(getString(R.string.key_autofill_downloads), true)
        if (autofill && SocialInteractor(requireContext()).isSupportedUrl(url))
            requireView().findViewById<EditText>(R.id.etUrl).setText(url)
    }

    /**
     * Sends url to the engine, or first offers sign-in where its site needs it; the page of a served
     * site is fetched, and the files it holds are queued.
     */
    fun download(url: String) {
        val selector = ContentSelectors.select(requireContext(), AppConfigHolder.config, url)
        val login = selector?.rlgnInfo
        // Sign-in is offered only when the site declares a login and the stored state for its
        // pattern reads signed out. A served site without login info, or with a signed-in user, is
        // fetched instead.
        if (login != null && !LoginUtils.isSignedIn(PreferenceUtils.get(requireContext()), login.rqLgnCSgdIPat))
            offerSignIn(this, requireActivity(), url)
        else if (selector != null) fetchPage(url, selector.uamob)
        else client.handleCommand(EnqueueCommand(url, ""))
    }

    /** Fetches the page as the user (the site's user agent, the cookies of its sign-in) and shows what it holds. */
    private fun fetchPage(url: String, userAgent: String?) {
        // Each header is added only when present, so a site with no user agent and no cookies gets
        // an empty map.
        val headers = listOfNotNull(
            userAgent?.let { "User-Agent" to it }, CookieManager.getInstance().getCookie(url)?.let { "Cookie" to it }
        ).toMap()
        val engine = DownloadClientFactory.create(requireContext())
        client.scope.launch {
            // runCatching keeps any failure to open, read or resolve the page as a Result so the
            // coroutine does not crash. use closes the stream in either case.
            val page = withContext(Dispatchers.IO) { runCatching { engine.open(url, headers).use { readMedia(url, it) } } }
            // On success the error is null, and the media may still be null when the page names
            // nothing. On failure the media is null and the error is the one pageError maps.
            MultiStepLambda(4, this@DownloadInputFragment, url).invoke(page.getOrNull(), page.exceptionOrNull()?.let(::pageError))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        fileAdapter = null
        // The panel and the adapter belong to the view, so they are dropped with it while the
        // fragment may live on.
        inputView = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The client is created in onCreate, so it is released here rather than with the view.
        client.release()
    }

    override fun context(): Context = requireContext()

    override fun hostContext(): Context = requireContext()

    override fun showMessage(res: Int) = Toast.makeText(requireContext(), res, Toast.LENGTH_LONG).show()

    /** Queues a file found on a page; its result comes back stamped with the page's path. */
    override fun addDownload(command: EnqueueCommand) {
        val result = MultiStepLambda(3, MultiStepLambda(1, client, command.path), command.path)
        // A fresh engine handle is made for each queued file, and its callback forwards the info
        // and error to the result chain built above.
        DownloadClientFactory.create(requireContext()).enqueue(command.fileName, command.url) { info, error -> result(info, error) }
    }

    override fun createDownload(file: MediaFile, path: String) = EnqueueCommand(file.url, file.name, path)

    private companion object {
        // Matches a doctype, html or head tag at the very start, after optional whitespace, in any
        // case.
        val HTML = Regex("^\\s*<(!doctype\\s+html|html|head)", RegexOption.IGNORE_CASE)
        val META = Regex("<meta\\s[^>]*>", RegexOption.IGNORE_CASE)
        val OG_MEDIA = Regex("(property|name)\\s*=\\s*[\"']og:(video|image)[\"']", RegexOption.IGNORE_CASE)
        // Captures a quoted content value up to the next quote of either kind.
        val CONTENT = Regex("content\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)

        /**
         * A response that is not HTML is the file itself; a page gives the files its og:video and
         * og:image meta tags name: one is that file, several are the children of one; none is null.
         */
        fun readMedia(url: String, input: InputStream): MediaFile? {
            val source = input.source().buffer()
            // request only fills the buffer with up to 512 bytes and consumes nothing, so the
            // sniff below sees the start while the whole body stays readable.
            source.request(512)
            // A body shorter than 512 bytes is sniffed whole. A response that does not start like
            // HTML stands for the file at url itself.
            if (!HTML.containsMatchIn(source.buffer.snapshot().utf8())) return MediaFile(url)
            // Relative content values such as /v.mp4 resolve against the page URL, an escaped
            // &amp; becomes &, and duplicates collapse. A value URL cannot parse throws, which the
            // caller's runCatching turns into a failure.
            val found = META.findAll(source.readUtf8()).map { it.value }.filter { OG_MEDIA.containsMatchIn(it) }
                .mapNotNull { CONTENT.find(it)?.groupValues?.get(1)?.replace("&amp;", "&") }
                .map { URL(URL(url), it).toString() }.distinct().map { MediaFile(it) }.toList()
            // Two or more files become children of one MediaFile for the page URL; a single one is
            // returned on its own.
            return if (found.size > 1) MediaFile(url, children = found) else found.firstOrNull()
        }

        /** The cause kind 4 tells the user: 401 asks to sign in, 403 is private, 404 and 410 are gone. */
        fun pageError(e: Throwable): Throwable = when ((e as? HttpStatusException)?.statusCode) {
            401 -> LoginRequiredException(e.message)
            403 -> PrivateContentException(e.message)
            410 -> NoAccessException(e.message)
            else -> if (e is FileNotFoundException) NoAccessException(e.message) else e
        }
    }
}

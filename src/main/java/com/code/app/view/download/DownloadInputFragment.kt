package com.code.app.view.download

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.AppConfigHolder
import com.code.app.downloader.DownloadClient
import com.code.domain.app.model.MediaFile
import commands.EnqueueCommand
import logging.AppLogging
import preference.PreferenceUtils
import prompt.offerSignIn
import selector.ContentSelectors
import social.LoginUtils
import ui.viewer.BoundFunctionAdapter

/**
 * The download screen: the user enters a URL and asks for it, and the files the engine fetched are
 * listed with their count. It also shows what a page fetch found (DownloadInputHandler).
 */
class DownloadInputFragment : Fragment(), DownloadInputHandler, SignInPromptHost {

    var fileAdapter: FileInfoAdapter? = null
    override var inputView: DownloadInputView? = null
    override val errorReport = ErrorReport { AppLogging.error(it) }
    lateinit var client: DownloadClient
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        client = DownloadClient(requireContext())
        client.fileInfoListener = BoundFunctionAdapter(
            1, this, DownloadInputFragment::class.java, "handleResult",
            "handleResult(Lcom/code/app/downloader/model/FileInfo;)V", 0, 2
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_download_input, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        inputView = view as DownloadInputView
        val tvFileInfo = view.findViewById<TextView>(R.id.tvFileInfo)
        tvFileInfo.text = getString(R.string.download_file_count, 0)
        fileAdapter = FileInfoAdapter(tvFileInfo)
        view.findViewById<RecyclerView>(R.id.rvFiles).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = fileAdapter
        }
        val etUrl = view.findViewById<EditText>(R.id.etUrl)
        view.findViewById<View>(R.id.btnDownload).setOnClickListener { download(etUrl.text.toString().trim()) }
    }

    /** Sends url to the engine, or first offers sign-in where its site needs it. */
    fun download(url: String) {
        val login = ContentSelectors.select(requireContext(), AppConfigHolder.config, url)?.rlgnInfo
        if (login != null && !LoginUtils.isSignedIn(PreferenceUtils.get(requireContext()), login.rqLgnCSgdIPat))
            offerSignIn(this, requireActivity(), url)
        else client.handleCommand(EnqueueCommand(url, ""))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        fileAdapter = null
        inputView = null
    }

    override fun onDestroy() {
        super.onDestroy()
        client.release()
    }

    fun i(): Context = requireContext()

    override fun context(): Context = requireContext()

    override fun hostContext(): Context = requireContext()

    override fun showMessage(res: Int) = Toast.makeText(requireContext(), res, Toast.LENGTH_LONG).show()

    override fun addDownload(command: EnqueueCommand) = client.handleCommand(command)

    override fun createDownload(file: MediaFile, path: String) = EnqueueCommand(file.url, file.name)
}

package com.code.app.view.download

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.code.app.downloader.DownloadClient
import com.code.app.downloader.manager.DownloadClientFactory
import com.code.app.downloader.model.DownloadSummary
import com.code.app.downloader.model.DownloadUpdate
import commands.DeleteCommand
import commands.PageCommand
import paging.PageListener
import java.io.File

/** The first page of downloads, one line each; a confirmed delete dialog for a file deletes it. */
class DownloadListFragment : Fragment(), PageListener {

    private var client: DownloadClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        client = DownloadClient(requireContext()).also {
            it.pageListener = this
            it.updateListener = { _, _ -> it.handleCommand(PageCommand(0)) }
            it.handleCommand(PageCommand(0))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context)

    override fun onPageLoaded(list: List<DownloadUpdate>, page: Int, filteredCount: Int, summary: DownloadSummary) {
        (view as? TextView)?.text = list.joinToString("\n") { "${File(it.file).name}  ${it.status}" }
    }

    /** Deletes the download saved at path, with its file. */
    fun onDialogConfirmed(path: String) {
        val id = DownloadClientFactory.create(requireContext()).updates.firstOrNull { it.file == path }?.id ?: return
        client?.handleCommand(DeleteCommand(id))
    }

    override fun onDestroy() {
        super.onDestroy()
        client?.release()
    }
}

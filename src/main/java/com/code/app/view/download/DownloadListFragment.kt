/*
 * Keeps a DownloadClient that pages downloads into this fragment: any update asks for page 0
 * again. onPageLoaded replaces the rows, refills the text list, and rebuilds the slider only when
 * its items changed. rows is the one snapshot that list taps, the slider, the viewer and deletion
 * all index. media() filters rows to finished images and videos, and openViewer builds its pager
 * from the same filter, so slider and viewer positions agree. Deletion goes through a dialog whose
 * confirm button invokes MultiStepLambda kind 5, and onDialogConfirmed turns the path into an id.
 */
package com.code.app.view.download

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.coroutines.MultiStepLambda
import app.media.listener.MediaSliderListener
import app.media.mapper.MediaMapper
import app.media.model.MediaSliderItem
import app.media.model.MediaType
import app.media.slider.MediaSliderAdapter
import app.share.FileShareHelper
import com.code.app.downloader.DownloadClient
import com.code.app.downloader.manager.DownloadClientFactory
import com.code.app.downloader.model.DownloadStatus
import com.code.app.downloader.model.DownloadSummary
import com.code.app.downloader.model.DownloadUpdate
import com.code.app.mediaplayer.AudioPlayerService
import com.code.app.view.main.MainActivity
import com.stfalcon.imageviewer.common.pager.MultiTouchViewPager
import commands.DeleteCommand
import commands.PageCommand
import paging.PageListener
import ui.media.MediaContent
import ui.pager.ViewerPagerAdapter
import java.io.File

/**
 * The first page of downloads, one row each, under a slider of the finished images and videos. A tap
 * on a finished row opens its file: images and videos in the media viewer, audio in
 * AudioPlayerService, anything else in another app. A long press asks to delete the file.
 */
class DownloadListFragment : Fragment(), PageListener {

    /**
     * Nullable because it is made in onCreate; released in onDestroy.
     */
    private var client: DownloadClient? = null
    /**
     * Replaced wholesale by each loaded page.
     */
    private var rows = emptyList<DownloadUpdate>()
    /**
     * Null until a page has been shown, so the first page always builds the slider, even an empty
     * one.
     */
    private var sliderItems: List<MediaSliderItem>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        client = DownloadClient(requireContext()).also {
            it.pageListener = this
            // Any update, whatever its arguments, reloads page 0 instead of patching rows.
            it.updateListener = { _, _ -> it.handleCommand(PageCommand(0)) }
            // The first page is asked for before the view exists. A page that arrives with no view
            // is dropped entirely, rows included.
            it.handleCommand(PageCommand(0))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_download_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<ListView>(R.id.lvDownloads).apply {
            adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
            setOnItemClickListener { _, _, position, _ -> open(rows[position]) }
            // Returning true consumes the long press, so no click follows.
            setOnItemLongClickListener { _, _, position, _ -> confirmDelete(rows[position].file).let { true } }
        }
    }

    override fun onPageLoaded(list: List<DownloadUpdate>, page: Int, filteredCount: Int, summary: DownloadSummary) {
        // Without a view nothing is stored, so rows stays on the previous page.
        val view = view ?: return
        rows = list
        (view.findViewById<ListView>(R.id.lvDownloads).adapter as ArrayAdapter<String>).run {
            clear()
            // Each row shows the file name and its status, e.g. clip.mp4  COMPLETED.
            addAll(list.map { "${File(it.file).name}  ${it.status}" })
        }
        val items = media().map { MediaSliderItem(mediaType(it.file), it.file) }
        // When the new list equals the previous one, the slider and its position are left as they
        // are.
        if (items == sliderItems) return
        sliderItems = items
        view.findViewById<ViewPager>(R.id.slider).apply {
            visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
            // The cast requires the host activity to be MainActivity.
            adapter = MediaSliderAdapter(requireActivity() as MainActivity, MediaMapper()).also {
                it.setItems(items)
                it.listener = object : MediaSliderListener {
                    override fun onImageClick(position: Int, item: MediaSliderItem, view: View) = openViewer(position)
                    override fun onVideoClick(position: Int, item: MediaSliderItem, view: View) = openViewer(position)
                }
            }
        }
    }

    /** The finished images and videos, in list order. */
    private fun media() = rows.filter { it.status == DownloadStatus.COMPLETED && mediaType(it.file) != null }

    /**
     * Looks up the lowercase extension. An unknown or missing extension yields an empty string,
     * which matches none of the prefixes below.
     */
    private fun mimeType(path: String) =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(path).extension.lowercase()).orEmpty()

    private fun mediaType(path: String) = mimeType(path).let {
        // Example: photo.JPG gives image/jpeg and IMAGE; song.mp3 gives an audio type and null.
        if (it.startsWith("image/")) MediaType.IMAGE else if (it.startsWith("video/")) MediaType.VIDEO else null
    }

    private fun open(row: DownloadUpdate) {
        // Taps on rows that have not finished do nothing.
        if (row.status != DownloadStatus.COMPLETED) return
        val context = requireContext()
        when {
            // indexOf finds the row's place among the finished media, which matches the slider and
            // viewer positions.
            mediaType(row.file) != null -> openViewer(media().indexOf(row))
            mimeType(row.file).startsWith("audio/") ->
                context.startService(Intent(context, AudioPlayerService::class.java).setData(Uri.fromFile(File(row.file))))
            else -> FileShareHelper.openFile(requireActivity(), row.file)
        }
    }

    /** The media viewer over the finished images and videos, at index; Back closes it. */
    private fun openViewer(index: Int) {
        // The !! holds because media() kept only rows that have a media type.
        val content = media().map { MediaContent(it.file, mediaType(it.file)!!, File(it.file).name, null) }
        val adapter = ViewerPagerAdapter(requireContext(), content)
        val pager = MultiTouchViewPager(requireContext())
        pager.adapter = adapter
        pager.currentItem = index
        Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(pager)
            // Players held by the viewer's page holders are released when the dialog closes, so
            // playback stops with it.
            setOnDismissListener { adapter.allHolders.forEach { it.player?.release() } }
            show()
        }
    }

    private fun confirmDelete(path: String) {
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.download_delete_confirm, File(path).name))
            .setPositiveButton(R.string.download_delete) { _, _ -> MultiStepLambda(5, this, path).invoke(null, null) }
            .setNegativeButton(R.string.download_keep, null)
            .show()
    }

    /** Deletes the download saved at path, with its file, and lists the rest. */
    fun onDialogConfirmed(path: String) {
        // Returns quietly when no saved download has this file path. When several do, the first
        // one found is deleted.
        val id = DownloadClientFactory.create(requireContext()).updates.firstOrNull { it.file == path }?.id ?: return
        client?.handleCommand(DeleteCommand(id))
        // The page is reloaded so the deleted row disappears from the list.
        client?.handleCommand(PageCommand(0))
    }

    override fun onDestroy() {
        super.onDestroy()
        client?.release()
    }
}

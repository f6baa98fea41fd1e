/*
 * Appends FileInfo entries one at a time to an in-memory list and shows each one as a text row.
 */
package com.code.app.view.download

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.code.app.downloader.model.FileInfo

/** The fetched files of the download screen; tvFileInfo shows how many there are. */
class FileInfoAdapter(val tvFileInfo: TextView) : RecyclerView.Adapter<FileInfoAdapter.Holder>() {
    val files = mutableListOf<FileInfo>()
    val fileCount get() = files.size

    fun addFileInfo(info: FileInfo) {
        files.add(info)
        // Announces only the new last position, so existing rows are not rebound.
        notifyItemInserted(files.size - 1)
    }

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val info = files[position]
        /**
         * Example: an entry with an empty file name and an error shows its URL, then the error
         * message and hint on the following lines; null parts are skipped.
         */
        holder.text.text = listOfNotNull(info.fileName.ifEmpty { info.url }, info.errorMessage, info.errorHint)
            .joinToString("\n")
    }

    override fun getItemCount() = files.size
}

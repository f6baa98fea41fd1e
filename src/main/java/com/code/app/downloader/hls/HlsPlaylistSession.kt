/*
 * Fetches an HLS playlist and turns it into a FileInfo, optionally starting the real download of
 * the chosen stream. startJob reads the playlist on the IO dispatcher in two passes: first it
 * stores every line and collects EXT-X-MEDIA entries, then it builds one sub-file per variant URI.
 * finish picks what to report and download from that result. Failures other than cancellation
 * restart the same session, which keeps its state across attempts; once the retries are used up,
 * both the callback and the owner's listener get an HlsFetchException.
 */
package com.code.app.downloader.hls

import android.webkit.URLUtil
import com.code.app.downloader.manager.DownloadClientFactory
import com.code.app.downloader.model.Dimensions
import com.code.app.downloader.model.FileInfo
import exceptions.HlsFetchException
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.MalformedURLException
import java.net.URL
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.MediaLog
import util.HlsAttributes

/**
 * A session reads its playlist and reports through callback, which finish clears after delivering.
 */
internal class HlsPlaylistSession(
    val owner: HlsDownloader,
    private val outFile: String,
    private val url: URL,
    private val saveResult: Boolean,
    private var callback: ((FileInfo?, Throwable?) -> Unit)?,
) {
    /**
     * Holds the raw lines of the current attempt so the second pass can walk them after the reader
     * closes.
     */
    private val lines = mutableListOf<String>()
    private var hasVariants = false
    private var maxBandwidth = 0L
    private val info = FileInfo(
        url = url.toString(),
        fileName = URLUtil.guessFileName(url.toString(), null, null) ?: "",
    )

    /**
     * Lives on the instance, so it counts across restarts: attempts 0, 1 and 2 give three tries in
     * total.
     */
    private var retryCount = 0

    fun startJob() {
        // Each attempt, retries included, replaces owner.downloadJob, so cancelJob always cancels
        // the one running now.
        owner.downloadJob = owner.scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val client = DownloadClientFactory.create(owner.context)
                    BufferedReader(InputStreamReader(client.open(url.toString(), null))).use { reader ->
                        var currentLine: String? = null
                        // Media entries are gathered during reading so that a variant's AUDIO
                        // group can be matched even when its EXT-X-MEDIA line appears later in the
                        // file.
                        val mediaEntries = mutableListOf<MediaEntry>()
                        var audioEntry: MediaEntry? = null
                        var subFiles: ArrayList<FileInfo>? = null
                        var resolution = ""
                        var bandwidth = 0L
                        // A retry reads the playlist afresh.
                        lines.clear()
                        hasVariants = false
                        maxBandwidth = 0L
                        while (reader.readLine().also { currentLine = it } != null) {
                            lines.add(currentLine!!)
                            // Only media lines whose URI resolves to a valid URL are kept as
                            // entries.
                            if (currentLine!!.contains("#EXT-X-MEDIA")) {
                                val subUrl = resolveUrl(
                                    HlsAttributes.attribute(currentLine!!, "URI"), url
                                )
                                if (!subUrl.isNullOrEmpty()) {
                                    mediaEntries.add(
                                        MediaEntry(
                                            HlsAttributes.attribute(currentLine!!, "TYPE"),
                                            HlsAttributes.attribute(currentLine!!, "GROUP-ID"),
                                            HlsAttributes.attribute(currentLine!!, "NAME"),
                                            subUrl,
                                            HlsAttributes.attribute(currentLine!!, "DEFAULT"),
                                            HlsAttributes.attribute(currentLine!!, "LANGUAGE"),
                                        )
                                    )
                                }
                            }
                        }

                        // Lines before the first BANDWIDTH line are skipped; from then on, each
                        // attribute line updates the current bandwidth, resolution and audio, and
                        // each plain URI line becomes a sub-file.
                        for (line in lines) {
                            if (line.contains("BANDWIDTH")) {
                                hasVariants = true
                            }
                            if (hasVariants) {
                                if (line.contains("BANDWIDTH")) {
                                    try {
                                        val bw = HlsAttributes.attributeValue(line, "BANDWIDTH").toLong()
                                        bandwidth = bw
                                        // With chunkSize 0 and bandwidths 800000 then 1200000,
                                        // this gives 1200000; a bandwidth equal to a positive
                                        // chunkSize is taken as is.
                                        maxBandwidth = if (owner.chunkSize > 0L && bw == owner.chunkSize) bw else max(bw, maxBandwidth)
                                        if (line.contains("RESOLUTION")) {
                                            resolution = HlsAttributes.attributeValue(line, "RESOLUTION")
                                        }
                                        if (line.contains("AUDIO")) {
                                            val groupId = HlsAttributes.attribute(line, "AUDIO")
                                            audioEntry = mediaEntries.firstOrNull { it.type == "AUDIO" && it.groupId == groupId }
                                        }
                                    } catch (e: NumberFormatException) {
                                        MediaLog.debug(e.message)
                                    }
                                } else if (line.isNotEmpty() && !line.startsWith("#")) {
                                    // URI lines take the last bandwidth, resolution and audio
                                    // entry seen above them.
                                    val lineUrl = resolveUrl(line, url)
                                    if (!lineUrl.isNullOrEmpty()) {
                                        if (subFiles == null) subFiles = ArrayList()
                                        subFiles.add(
                                            FileInfo(
                                                url = lineUrl,
                                                fileName = URLUtil.guessFileName(lineUrl, null, null) ?: "",
                                                dimensions = Dimensions.parse(resolution),
                                                resolution = resolution,
                                                bandwidth = bandwidth,
                                                audioUrl = audioEntry?.url,
                                            )
                                        )
                                    }
                                }
                            }
                        }

                        info.hasVariants = hasVariants
                        // Sorting by size first means that for each key, only the largest sub-file
                        // survives distinctBy.
                        info.subFiles = subFiles?.sortedByDescending { it.size }?.distinctBy { it.key }
                    }
                }
                // Runs after the IO block, back on owner.scope's own context.
                finish()
            } catch (e: Throwable) {
                // Rethrowing cancellation keeps a cancelled job from retrying or reporting an
                // error.
                if (e is CancellationException) throw e
                MediaLog.error()
                // Retry up to two times before reporting the failure.
                if (retryCount < 2) {
                    retryCount++
                    MediaLog.debug()
                    startJob()
                } else {
                    val exception = HlsFetchException(e)
                    callback?.invoke(null, exception)
                    owner.listener?.onError(exception, owner.downloadId)
                }
            }
        }
    }

    /**
     * With variants and no positive chunkSize, picks the largest sub-file; with a positive
     * chunkSize, picks the sub-file whose size equals it, falling back to the master info; without
     * saveResult it only reports.
     */
    private fun finish() {
        var info = info
        if (hasVariants) {
            when {
                owner.chunkSize <= 0L && saveResult -> {
                    info = info.subFiles?.maxByOrNull { it.size } ?: info
                    callback?.invoke(info, null)
                    owner.download(outFile, info.url, info.fileName)
                }
                saveResult -> {
                    info = info.subFiles?.firstOrNull { it.size == owner.chunkSize } ?: info
                    callback?.invoke(info, null)
                    owner.download(outFile, info.url, info.fileName)
                }
                else -> callback?.invoke(info, null)
            }
        } else if (saveResult) {
            callback?.invoke(info, null)
            owner.download(outFile, info.url, info.fileName)
        } else {
            callback?.invoke(info, null)
        }
        callback = null
    }

    /**
     * Relative input is joined to the base: for a base ending ".../a/master.m3u8", "v1.m3u8" gives
     * ".../a/v1.m3u8", while "/v1.m3u8" resolves from the host root.
     */
    private fun resolveUrl(input: String, base: URL): String? {
        var resolved = input
        if (!resolved.startsWith("http")) {
            val baseStr = base.toString()
            resolved = if (resolved.startsWith("/")) URL(base, resolved).toString()
                else baseStr.substring(0, baseStr.lastIndexOf('/') + 1) + resolved
        }
        return try {
            URL(resolved).toString()
        } catch (e: MalformedURLException) {
            MediaLog.error()
            null
        }
    }
}

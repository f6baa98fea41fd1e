package com.code.app.downloader.hls

/** An EXT-X-MEDIA entry of a master playlist, such as the stream of an AUDIO group. */
data class MediaEntry(
    val type: String,
    val groupId: String,
    val name: String,
    val url: String,
    val default: String,
    val language: String,
)

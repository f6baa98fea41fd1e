package com.code.domain.app.model

/** A media file found on a page; one that is not a master file may hold its parts as children. */
data class MediaFile(
    val url: String,
    val name: String = "",
    val isMasterFile: Boolean = false,
    val children: List<MediaFile>? = null
)

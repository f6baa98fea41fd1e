package com.google.android.exoplayer2.source

/** Stands in for ExoPlayer's ConcatenatingMediaSource: sources played one after another. */
class ConcatenatingMediaSource : MediaSource(null) {
    val sources = ArrayList<MediaSource>()

    val size: Int
        get() = sources.size

    fun addMediaSource(source: MediaSource) {
        sources.add(source)
    }

    fun clear() = sources.clear()
}

package m4

/** Stands in for ExoPlayer's ConcatenatingMediaSource: sources played one after another. */
class ConcatenatingMediaSource : T_2(null) {
    val sources = ArrayList<T_2>()

    val size: Int
        get() = sources.size

    /** addMediaSource. */
    fun H(source: T_2) {
        sources.add(source)
    }

    fun clear() = sources.clear()
}

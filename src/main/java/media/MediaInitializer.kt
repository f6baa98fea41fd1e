/*
 * Sets the data source of a MediaExtractor or MediaMetadataRetriever from an untyped data object.
 */
package media

import android.media.MediaExtractor
import android.media.MediaMetadataRetriever

/** Points a media extractor or retriever at the given data. */
interface MediaInitializer {
    fun initializeExtractor(extractor: MediaExtractor, data: Any?)

    fun initializeRetriever(retriever: MediaMetadataRetriever, data: Any?)
}

package clipdata

import android.content.ClipData
import android.content.Intent
import android.net.Uri

/** Copies an intent's streams into its ClipData, so the read grant reaches each of them. */
object ClipDataHelper {
    @JvmStatic
    fun attachStreams(intent: Intent, uris: List<Uri>) {
        val clip = ClipData(null, arrayOf(intent.type ?: "*/*"), ClipData.Item(uris[0]))
        for (uri in uris.drop(1)) clip.addItem(ClipData.Item(uri))
        intent.clipData = clip
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}

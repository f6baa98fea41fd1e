package app.request

import android.net.Uri
import java.io.Serializable

/** One HTTP request of a download (AndroidUtils.createRangedRequest builds it); segment names its part file. */
data class DownloadRequest(
    val id: Int,
    val url: String,
    val headers: Map<String, String>,
    val file: String,
    val fileUri: Uri,
    val tag: String?,
    val identifier: Long,
    val requestMethod: String,
    val extras: Serializable?,
    val body: String,
    val segment: Int
)

/*
 * Wraps FileProvider so app files can be shared as content: URIs.
 */
package fileuris

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** content: URIs of the app's files, served by its FileProvider. */
object FileUris {
    /**
     * getUriForFile throws IllegalArgumentException for a file outside the provider's configured
     * paths.
     */
    @JvmStatic
    fun fromFile(context: Context, file: File): Uri = FileProvider.getUriForFile(context, "com.code.app.fileprovider", file)
}

/*
 * Turns a path into a File, and into a file Uri by way of that File.
 */
package app.storage

import android.net.Uri
import java.io.File

object StorageUtils {
    @JvmStatic
    fun getFile(path: String) = File(path)

    @JvmStatic
    fun getFileUri(path: String): Uri = Uri.fromFile(getFile(path))
}

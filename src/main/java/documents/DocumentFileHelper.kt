/*
 * Resolves a path string to a DocumentFile for the storage code.
 */
package documents

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import com.code.app.safhelper.AppStorageHelper
import java.io.File

object DocumentFileHelper {
    /**
     * The document for path: a SAF path's document inside its granted tree (null without one),
     * else the plain file. Without a context only the plain file can be given.
     */
    @JvmStatic
    fun getDocumentFile(context: Context?, path: String?): DocumentFile? {
        if (path == null) return null
        val helper = context?.let { AppStorageHelper(it) }
        // A SAF path with a context goes to treeDocument. Any other path, or any path with a null
        // context, is wrapped as a plain file.
        return if (helper?.isSafPath(path) == true) helper.treeDocument(path) else DocumentFile.fromFile(File(path))
    }
}

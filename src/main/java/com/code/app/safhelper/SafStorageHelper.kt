/*
 * Declares the storage contract the app uses to tell plain-path folders from SAF document trees,
 * and to check, size, copy and open files on either. Only two default methods carry logic.
 * hasAccess walks up from a path to its nearest existing ancestor and tests whether that can be
 * written. requestAccess either creates a plain folder or starts the tree picker through
 * requestPermission, whose outcome comes back through onActivityResult. Both rely on isSafPath, so
 * an implementation's idea of a SAF path decides which branch runs.
 */
package com.code.app.safhelper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.io.IOException
import permission.PermissionCallback

/**
 * Access to the app's storage: plain paths, and document trees the user granted for removable
 * volumes (SAF paths).
 */
interface SafStorageHelper {
    /** Handles the folder picker's result; false when requestCode is not the helper's. */
    fun onActivityResult(activity: AppCompatActivity?, requestCode: Int, resultCode: Int, data: Intent?): Boolean

    /** Asks the user for a document tree; callback answers whether one was granted. */
    fun requestPermission(activity: FragmentActivity, withRationale: Boolean, callback: PermissionCallback?)

    /** True for a path on a removable volume outside the app's own folders, written through documents. */
    fun isSafPath(filePath: String): Boolean

    fun isFolderAccessible(context: Context, folder: File): Boolean

    fun isFolderPathAccessible(context: Context, folder: String): Boolean

    fun isFileAccessible(context: Context, file: File): Boolean

    fun isFilePathAccessible(context: Context, filePath: String): Boolean

    fun isFileWritable(context: Context, filePath: String): Boolean

    fun getDocumentFile(context: Context?, path: String?): DocumentFile?

    /** The document's URI, or null when it does not exist (after creating it, when asked). */
    fun getDocumentUri(context: Context, filePath: String, createFile: Boolean): Uri?

    @Throws(IOException::class)
    fun getFileDescriptor(context: Context, filePath: String): ParcelFileDescriptor?

    fun getFileSize(filePath: String): Long

    fun copyFile(context: Context, sourcePath: String, targetPath: String): Boolean

    fun copyFileTo(context: Context, sourceFile: File, targetFile: File): Boolean

    /**
     * Whether the app may write at path by its plain path: not a SAF path, and the path or its
     * nearest existing parent is writable.
     */
    fun hasAccess(path: String): Boolean {
        var file: File? = File(path)
        // The walk stops at the first existing ancestor. Example: for /sdcard/a/b.txt where only
        // /sdcard exists, it stops at /sdcard. If nothing exists up to the root, file becomes null
        // and the result is false.
        while (file != null && !file.exists()) file = file.parentFile
        // A SAF path is refused even when its plain ancestor reports that it can be written.
        return !isSafPath(path) && file?.canWrite() == true
    }

    /** Makes a missing plain folder; a SAF folder asks the user for its tree when context is an activity. */
    fun requestAccess(context: Context, folder: File) {
        // The result of mkdirs is ignored. A SAF folder with a context that is not an activity
        // gets no request, and the null callback means no grant is reported back to this method.
        if (!isSafPath(folder.absolutePath)) folder.mkdirs()
        else if (context is FragmentActivity) requestPermission(context, true, null)
    }
}

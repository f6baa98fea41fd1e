/*
 * Decides whether a path needs the Storage Access Framework, and reaches such paths through
 * document trees the user granted. removableRoots supplies the volume roots used by both isSafPath
 * and treeDocument. requestPermission opens the folder picker and stores one callback, which
 * onActivityResult answers after persisting the grant. The access checks, URI lookups and copies
 * all go through getDocumentFile, so plain files and documents share one path.
 */
package com.code.app.safhelper

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.FragmentActivity
import app.coroutines.ReducerLambda
import com.code.app.R
import documents.DocumentFileHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import logging.AppLogging
import permission.PermissionCallback

/**
 * The app's storage through the framework: plain paths as files, SAF paths (removable volumes) as
 * documents inside the trees the user granted, which stay as persisted URI permissions.
 */
class AppStorageHelper(val context: Context) : SafStorageHelper {

    /**
     * Only one request is pending at a time; a new request replaces the older callback, which then
     * never hears back.
     */
    private var pendingCallback: PermissionCallback? = null

    fun onDestroy() {
        pendingCallback = null
    }

    /** Roots of the removable volumes: each secondary external files folder before "/Android/data/". */
    private fun removableRoots(): List<String> =
        context.getExternalFilesDirs(null).drop(1).filterNotNull().map { it.absolutePath.substringBefore("/Android/data/") }

    /**
     * Paths on a removable root count as SAF, except this app's own Android/data folder. The
     * "$it/" prefix keeps /storage/1234-56789 from matching the root /storage/1234-5678.
     */
    override fun isSafPath(filePath: String): Boolean = removableRoots().any {
        (filePath == it || filePath.startsWith("$it/")) && !filePath.startsWith("$it/Android/data/${context.packageName}")
    }

    /** Granted document trees, shortest URI first, so the widest grant of a volume is tried first. */
    fun persistedTrees(): List<Uri> = context.contentResolver.persistedUriPermissions
        .filter { it.isWritePermission && DocumentsContract.isTreeUri(it.uri) }
        .sortedWith { a, b -> ReducerLambda(2)(a, b) as Int }
        .map { it.uri }

    /**
     * The SAF path's document in the first granted tree holding it: the volume's folder name and
     * the relative path make the document id, e.g. "/storage/1234-5678/Movies/a.mp4" gives
     * "1234-5678:Movies/a.mp4".
     */
    fun treeDocument(path: String): DocumentFile? {
        // Paths outside every removable root have no tree document.
        val root = removableRoots().firstOrNull { path == it || path.startsWith("$it/") } ?: return null
        // The root itself gives an empty relative part, so /storage/1234-5678 becomes
        // "1234-5678:".
        val docId = File(root).name + ":" + path.removePrefix(root).trim('/')
        // Only write grants on tree URIs are considered, and the first tree that contains the id
        // wins.
        val tree = persistedTrees().firstOrNull {
            val treeId = DocumentsContract.getTreeDocumentId(it)
            // A volume-root tree id ends in ':' and matches as a bare prefix, while a folder tree
            // needs a trailing slash: tree "1234-5678:Movies" holds "1234-5678:Movies/a.mp4" but
            // not "1234-5678:Movies2/a.mp4".
            docId == treeId || docId.startsWith(if (treeId.endsWith(":")) treeId else "$treeId/")
        } ?: return null
        // Builds the document URI within the granted tree, so access rests on that tree's grant.
        return DocumentFile.fromSingleUri(context, DocumentsContract.buildDocumentUriUsingTree(tree, docId))
    }

    override fun onActivityResult(activity: AppCompatActivity?, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Other request codes return false, so other handlers can take them.
        if (requestCode != REQUEST_CODE_TREE) return false
        val uri = data?.data
        val granted = resultCode == Activity.RESULT_OK && uri != null
        if (granted) {
            // A grant implies uri is non-null; persisting it keeps access to the folder across
            // restarts.
            context.contentResolver.takePersistableUriPermission(uri!!,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        // The callback is told once and then cleared, so a late result cannot call it again.
        pendingCallback?.onResult(granted)
        pendingCallback = null
        return true
    }

    /** Opens the system folder picker; with rationale, a dialog tells why first and may decline. */
    override fun requestPermission(activity: FragmentActivity, withRationale: Boolean, callback: PermissionCallback?) {
        // Stored before the picker or dialog appears, so that either path can answer it.
        pendingCallback = callback
        val pick = {
            activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_CODE_TREE)
        }
        // Without a rationale the picker opens immediately.
        if (!withRationale) return pick()
        // Cancel reports RESULT_CANCELED through onActivityResult, so the callback receives false
        // just as if the picker were dismissed.
        AlertDialog.Builder(activity)
            .setMessage(R.string.msg_storage_access_rationale)
            .setPositiveButton(android.R.string.ok) { _, _ -> pick() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onActivityResult(null, REQUEST_CODE_TREE, Activity.RESULT_CANCELED, null) }
            .show()
    }

    override fun isFolderAccessible(context: Context, folder: File): Boolean = isFolderPathAccessible(context, folder.absolutePath)

    /**
     * A missing document, or one that is not a writable directory, gives false.
     */
    override fun isFolderPathAccessible(context: Context, folder: String): Boolean =
        getDocumentFile(context, folder)?.let { it.isDirectory && it.canWrite() } == true

    override fun isFileAccessible(context: Context, file: File): Boolean = isFilePathAccessible(context, file.absolutePath)

    /**
     * Readable regular files only; folders and missing documents give false.
     */
    override fun isFilePathAccessible(context: Context, filePath: String): Boolean =
        getDocumentFile(context, filePath)?.let { it.isFile && it.canRead() } == true

    /** An existing file that can be written, or a missing one whose folder is accessible. */
    override fun isFileWritable(context: Context, filePath: String): Boolean {
        // Without any document for the path, the file counts as not writable.
        val doc = getDocumentFile(context, filePath) ?: return false
        return if (doc.exists()) doc.isFile && doc.canWrite()
        else File(filePath).parent?.let { isFolderPathAccessible(context, it) } == true
    }

    override fun getDocumentFile(context: Context?, path: String?): DocumentFile? = DocumentFileHelper.getDocumentFile(context, path)

    /**
     * With createFile, a SAF path gets a new document under its parent's URI, and that URI is
     * returned at once; null if the parent has no document. A plain path is created on disk.
     * Otherwise this returns the URI of the existing document, or null.
     */
    override fun getDocumentUri(context: Context, filePath: String, createFile: Boolean): Uri? {
        val doc = getDocumentFile(context, filePath)
        if (createFile && doc?.exists() != true) {
            val file = File(filePath)
            if (isSafPath(filePath)) {
                val parent = getDocumentFile(context, file.parent)?.uri ?: return null
                // Created with a generic binary MIME type.
                return DocumentsContract.createDocument(context.contentResolver, parent, "application/octet-stream", file.name)
            }
            file.parentFile?.mkdirs()
            // Parent folders are made first, so a path in a new folder can be created.
            file.createNewFile()
        }
        return doc?.takeIf { it.exists() }?.uri
    }

    override fun getFileDescriptor(context: Context, filePath: String): ParcelFileDescriptor? {
        // Only an existing document opens; "rw" gives both read and write access.
        val uri = getDocumentUri(context, filePath, false) ?: throw FileNotFoundException(filePath)
        return context.contentResolver.openFileDescriptor(uri, "rw")
    }

    /**
     * Returns 0 when there is no document for the path.
     */
    override fun getFileSize(filePath: String): Long = getDocumentFile(context, filePath)?.length() ?: 0L

    /** Copies the source document into the target one (created when missing); false on any failure. */
    override fun copyFile(context: Context, sourcePath: String, targetPath: String): Boolean = try {
        // The source must already exist, while the target is created when it is missing; either
        // failure ends in the catch below.
        val source = getDocumentUri(context, sourcePath, false) ?: throw FileNotFoundException(sourcePath)
        val target = getDocumentUri(context, targetPath, true) ?: throw FileNotFoundException(targetPath)
        // Plain files are streamed directly, documents through their provider.
        val input = if (source.scheme == "file") FileInputStream(source.path!!) else context.contentResolver.openInputStream(source)!!
        input.use {
            // "wt" truncates the target, so a longer old file leaves no trailing bytes.
            val output = if (target.scheme == "file") FileOutputStream(target.path!!) else context.contentResolver.openOutputStream(target, "wt")!!
            // Both streams are closed by use, the output first and then the input, even when
            // copying fails.
            output.use { out -> input.copyTo(out) }
        }
        true
    } catch (e: Exception) {
        // Any exception is logged and reported as false, so callers only learn whether the copy
        // succeeded.
        AppLogging.e(e)
        false
    }

    override fun copyFileTo(context: Context, sourceFile: File, targetFile: File): Boolean =
        copyFile(context, sourceFile.absolutePath, targetFile.absolutePath)

    companion object {
        // The request code that marks folder picker results for onActivityResult.
        const val REQUEST_CODE_TREE = 4010
    }
}

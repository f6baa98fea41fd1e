/*
 * Forwards storage-access calls to an AppStorageHelper built from the application context, and
 * adds its own free-space lookup. initialize must run before any forwarding method, because
 * requireDelegate throws IllegalStateException while the delegate field is null. getFreeSpace
 * tries three sources in turn: StatFs on the path, StatFs on a matching app-specific external
 * cache directory, then fstatvfs on a descriptor opened through the delegate's document URI. It
 * stops at the first non-negative figure and otherwise rethrows the last recorded error.
 */
package com.code.app.safhelper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.StatFs
import android.system.Os
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import documents.DocumentFileHelper
import java.io.File
import java.io.IOException
import logging.AppLogging
import permission.PermissionCallback

class DelegatingStorageAccess(
    private val appContext: Context,
) : SafStorageHelper {

    /**
     * Null until initialize runs; each later call to initialize replaces it.
     */
    private var delegate: AppStorageHelper? = null

    fun initialize() {
        // Fails if any initialization listener has been registered
        val iterator = SafHelperProvider.initListeners.iterator()
        if (iterator.hasNext()) {
            iterator.next()
            throw ClassCastException()
        }
        val application = appContext.applicationContext

        // Each call builds a fresh helper; the previous one is destroyed before being replaced,
        // unless equals reports the two as the same.
        val newDelegate = AppStorageHelper(application)

        if (newDelegate != delegate) {
            delegate?.onDestroy()
        }
        delegate = newDelegate
    }

    fun initWithStoragePath(context: Context, storagePath: String) {
        initialize()
    }

    /**
     * Every overridden call below goes through here, so calling any of them before initialize
     * throws IllegalStateException with this message.
     */
    fun requireDelegate(): SafStorageHelper =
        checkNotNull(delegate) { "You need to initialize SAM first. Call 'initWith' or 'initWithPermissionRequest' to init." }

    override fun onActivityResult(activity: AppCompatActivity?, requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        requireDelegate().onActivityResult(activity, requestCode, resultCode, data)

    fun getFreeSpace(filePath: String): Long {
        // -1 means no figure has been found yet; a strategy only overwrites it with a non-negative
        // count, and each failure stores its exception in throwable, so the latest failure wins.
        var space: Long = -1
        var throwable: Throwable? = null
        // The cast ties this method to AppStorageHelper, whose context and document URI lookup the
        // fallbacks need.
        val storage = requireDelegate() as AppStorageHelper
        val context = storage.context

        fun getSpaceFromStat() {
            try {
                val availableBytes = StatFs(filePath).availableBytes
                if (availableBytes >= 0) {
                    space = availableBytes
                }
            } catch (e: Exception) {
                throwable = e
                AppLogging.e(e)
            }
        }

        fun getScopedSpaceFromStat() {
            // Example: "/storage/emulated/0/Android/data/<pkg>/cache" splits into
            // "/storage/emulated/0" and "/cache". A path on that volume (the first piece) takes its figure.
            val scopedStoragePrefix = "/Android/data/" + context.packageName

            // Only the first cache directory whose volume root prefixes filePath is measured;
            // because forEach is inline, the return below leaves getScopedSpaceFromStat, not just
            // the lambda.
            context.externalCacheDirs.forEach(label@ { cacheDir ->
                if (cacheDir == null) return@label
                val cachePath = cacheDir.absolutePath
                val pathParts = cachePath.split(scopedStoragePrefix)
                // A size above 1 means the scoped prefix actually occurs in the cache path.
                if (pathParts.size > 1 && filePath.startsWith(pathParts.first())) {
                    try {
                        val availableBytes = StatFs(cachePath).availableBytes
                        if (availableBytes >= 0) {
                            space = availableBytes
                        }
                    } catch (e: Exception) {
                        throwable = e
                        AppLogging.e(e)
                    }
                    return
                }
            })
        }

        fun getSpaceFromFileDescriptor() {
            if (space < 0) {
                // Try getting it through FileDescriptor as last result using statvfs
                try {
                    var pfd: ParcelFileDescriptor? = null
                    // The delegate is asked with createFile set to true; a null URI becomes an
                    // IOException, which the outer handler catches and records.
                    val uri = storage.getDocumentUri(context, filePath, true) ?: throw IOException("Could not find $filePath")
                    try {
                        pfd = context.contentResolver.openFileDescriptor(uri, "r")
                        val stats = Os.fstatvfs(pfd!!.fileDescriptor)
                        // Free blocks available to unprivileged callers times the fragment size;
                        // for example, 250000 blocks × 4096 bytes gives 1,024,000,000 bytes.
                        val availableBytes = stats.f_bavail * stats.f_frsize
                        if (availableBytes >= 0) {
                            space = availableBytes
                        }
                    } catch (e: Throwable) {
                        AppLogging.w(e)
                        throwable = e
                    } finally {
                        try {
                            // Close is guarded on its own, so a close error is logged without
                            // replacing the recorded throwable.
                            pfd?.close()
                        } catch (e: Throwable) {
                            AppLogging.e(e)
                        }
                    }
                } catch (e: Throwable) {
                    AppLogging.w(e)
                    throwable = e
                }
            }
        }

        getSpaceFromStat()

        if (space < 0) {
            getScopedSpaceFromStat()
        }

        if (space < 0) {
            getSpaceFromFileDescriptor()
        }

        // The exception from the last strategy that threw is rethrown as is; a generic IOException
        // is used only when no strategy threw and none found a figure.
        if (space < 0 && throwable != null) {
            throw throwable!!
        } else if (space < 0) {
            throw IOException("Could not get free space")
        }

        return space
    }

    override fun requestPermission(activity: FragmentActivity, withRationale: Boolean, callback: PermissionCallback?) {
        requireDelegate().requestPermission(activity, withRationale, callback)
    }

    override fun isSafPath(filePath: String): Boolean = requireDelegate().isSafPath(filePath)

    /**
     * The File overloads reduce to their path forms through absolutePath.
     */
    override fun isFolderAccessible(context: Context, folder: File): Boolean = isFolderPathAccessible(context, folder.absolutePath)

    override fun isFolderPathAccessible(context: Context, folder: String): Boolean = requireDelegate().isFolderPathAccessible(context, folder)

    override fun isFileAccessible(context: Context, file: File): Boolean = isFilePathAccessible(context, file.absolutePath)

    override fun isFilePathAccessible(context: Context, filePath: String): Boolean = requireDelegate().isFilePathAccessible(context, filePath)

    override fun isFileWritable(context: Context, filePath: String): Boolean = requireDelegate().isFileWritable(context, filePath)

    /**
     * Unlike its neighbours, this goes straight to DocumentFileHelper and works without
     * initialize.
     */
    override fun getDocumentFile(context: Context?, path: String?) = DocumentFileHelper.getDocumentFile(context, path)

    override fun getDocumentUri(context: Context, filePath: String, createFile: Boolean): Uri? =
        requireDelegate().getDocumentUri(context, filePath, createFile)

    @Throws(IOException::class)
    override fun getFileDescriptor(context: Context, filePath: String) =
        requireDelegate().getFileDescriptor(context, filePath)

    override fun getFileSize(filePath: String): Long = requireDelegate().getFileSize(filePath)

    override fun copyFile(context: Context, sourcePath: String, targetPath: String): Boolean =
        requireDelegate().copyFile(context, sourcePath, targetPath)

    override fun copyFileTo(context: Context, sourceFile: File, targetFile: File): Boolean =
        requireDelegate().copyFileTo(context, sourceFile, targetFile)

}

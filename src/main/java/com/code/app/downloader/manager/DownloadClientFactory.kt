/*
 * Keeps one DownloadManager for each application context. The first time it is created, the
 * calling thread blocks until resetDownloads finishes, so callers always get a manager that is
 * already started.
 */
package com.code.app.downloader.manager

import android.content.Context
import kotlinx.coroutines.runBlocking

/**
 * Hands out the one DownloadManager of the application. It is started (resetDownloads) before it is
 * handed out, so new downloads get ids after the saved ones.
 */
object DownloadClientFactory {
    private var manager: DownloadManager? = null

    @JvmStatic
    @Synchronized
    fun create(context: Context): DownloadManager {
        val app = context.applicationContext
        // This is an identity check: a manager built for a different application context is
        // replaced, not reused.
        manager?.let { if (it.context === app) return it }
        return DownloadManager(app).also {
            manager = it
            runBlocking { it.resetDownloads() }
        }
    }
}

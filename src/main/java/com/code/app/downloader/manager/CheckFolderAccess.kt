/*
 * Asks the storage helper whether a folder's absolute path is accessible.
 */
package com.code.app.downloader.manager

import com.code.app.safhelper.SafStorageHelper
import java.io.File

private suspend fun checkFolderAccess(
    sam: SafStorageHelper,
    folder: File
): Boolean {
    return sam.hasAccess(folder.absolutePath)
}

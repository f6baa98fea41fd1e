/*
 * Rewrites a save file to its normalized path through shared references, but only when the helper
 * grants access.
 */
package com.code.app.downloader.manager

import com.code.app.safhelper.SafStorageHelper
import pathutil.PathUtils
import java.io.File
import kotlin.jvm.internal.Ref

private suspend fun resolveSaveFile(
    sam: SafStorageHelper,
    saveFile: Ref.ObjectRef<File>,
    finalFileName: Ref.ObjectRef<String>
) {
    if (sam.hasAccess(saveFile.element.absolutePath)) {
        saveFile.element = File(PathUtils.normalize(saveFile.element.absolutePath))
        // The name is read after normalization, so it matches the rewritten file.
        finalFileName.element = saveFile.element.name
    }
}

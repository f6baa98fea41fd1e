/*
 * Checks the storage-access helper against a fake device whose external folders are a primary
 * volume and a card folder named after a volume id, both under the app's files folder. Device
 * supplies those folders, and DeviceStatFs makes StatFs fail on missing paths as real hardware
 * does, so free-space lookups must fall back to folders that exist. Every test builds the helper
 * on the same Device. Initialization must come before any path query. Tree grants are taken
 * through the content resolver, so the helper reads them back as persisted permissions.
 */
package com.code.app.safhelper

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.os.StatFs
import android.provider.DocumentsContract
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.io.IOException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowStatFs

/** StatFs refusing a missing path, as on a device. */
@Implements(StatFs::class)
class DeviceStatFs : ShadowStatFs() {
    /**
     * Runs before the shadow's own setup, so a StatFs on a path that does not exist throws
     * IllegalArgumentException instead of returning registered or default stats.
     */
    @Implementation
    override fun __constructor__(path: String) {
        require(File(path).exists()) { "Invalid path: $path" }
        super.__constructor__(path)
    }
}

/** The app's external folders on a device: primary, then a card. */
class Device(base: Context) : ContextWrapper(base) {
    /**
     * The card's root; its name matches the volume id in the tree URIs below, so card paths map
     * onto documents of that tree.
     */
    val card = File(base.filesDir, "1234-5678")
    /**
     * Returning this keeps the folder overrides in effect for code that switches to the
     * application context.
     */
    override fun getApplicationContext() = this
    /**
     * Index 0 is the primary volume and index 1 the card; the free-space test relies on this
     * order.
     */
    private fun dirs(kind: String) = arrayOf(File(filesDir, "0/Android/data/$packageName/$kind"), File(card, "Android/data/$packageName/$kind"))
    /**
     * Cache folders are created on every call, so StatFs finds them; files folders are not
     * created.
     */
    override fun getExternalCacheDirs() = dirs("cache").onEach { it.mkdirs() }
    override fun getExternalFilesDirs(type: String?) = dirs("files")
}

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val ctx = Device(RuntimeEnvironment.getApplication())
    private val sam = DelegatingStorageAccess(ctx)
    /**
     * A tree grant on the card volume's root.
     */
    private val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-5678:")

    @Test
    fun initializeAndPersistedOrder() {
        // Any path query before initialization throws IllegalStateException with this message.
        assertTrue(assertThrows(IllegalStateException::class.java) { sam.isSafPath("/x") }.message!!.startsWith("You need to initialize SAM"))
        SafHelperProvider.initListeners.add(Any())
        // A plain Any among the init listeners makes initialize throw ClassCastException; clearing
        // the list lets the next initialization go through.
        assertThrows(ClassCastException::class.java) { sam.initialize() }
        SafHelperProvider.initListeners.clear()
        // Even with an empty storage path, card paths count as SAF paths after this.
        sam.initWithStoragePath(ctx, "")
        assertTrue(sam.isSafPath("${ctx.card}/Movies"))
        // Shortest tree first: the widest grant gives the document.
        val narrow = DocumentsContract.buildTreeDocumentUri(tree.authority, "1234-5678:Movies/Sub")
        // 3 is the read grant flag (1) plus the write flag (2). The narrow tree is granted first,
        // so the order checked below is not insertion order.
        for (uri in listOf(narrow, tree)) ctx.contentResolver.takePersistableUriPermission(uri, 3)
        assertEquals(listOf(tree, narrow), AppStorageHelper(ctx).persistedTrees())
        // The file lies under both grants, and its document URI is built on the card root's tree,
        // not on the Movies/Sub one.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "1234-5678:Movies/Sub/a.mp4"),
            sam.getDocumentFile(ctx, "${ctx.card}/Movies/Sub/a.mp4")!!.uri)
    }

    @Test
    @Config(shadows = [DeviceStatFs::class])
    fun freeSpace() {
        sam.initialize()
        // ShadowStatFs reports 4096-byte blocks, so 40 available blocks give 40 × 4096 = 163840
        // free bytes.
        ShadowStatFs.registerStats(ctx.filesDir, 100, 50, 40)
        assertEquals(40L * 4096, sam.getFreeSpace(ctx.filesDir.path))
        // Missing: the volume's app cache folder, else a made file's descriptor.
        ShadowStatFs.registerStats(ctx.externalCacheDirs[1], 100, 50, 30)
        // The file does not exist, so the card's cache folder (index 1) answers: 30 × 4096 =
        // 122880.
        assertEquals(30L * 4096, sam.getFreeSpace("${ctx.card}/Movies/a.mp4"))
        val made = File(ctx.filesDir, "new/a.bin")
        // The lookup creates the missing file on the way and still throws, and the file stays
        // behind.
        assertThrows(Exception::class.java) { sam.getFreeSpace(made.path) }
        assertTrue(made.exists())
        // A path whose parent is a regular file cannot be created, so the lookup fails with
        // IOException.
        assertThrows(IOException::class.java) { sam.getFreeSpace("$made/b.bin") }
    }

    @Test
    fun accessAndFiles() {
        sam.initialize()
        val dir = File(ctx.filesDir, "dl").apply { mkdirs() }
        val src = File(dir, "a.txt").apply { writeText("hi") }
        val missing = File(dir, "none.txt")
        // In order: an existing folder, a file checked as a folder path, an existing file, a
        // missing file path, then writability of an existing file, a missing file in an existing
        // folder, and a path under a file.
        assertEquals(listOf(true, false, true, false, true, true, false), listOf(sam.isFolderAccessible(ctx, dir),
            sam.isFolderPathAccessible(ctx, src.path), sam.isFileAccessible(ctx, src), sam.isFilePathAccessible(ctx, missing.path),
            sam.isFileWritable(ctx, src.path), sam.isFileWritable(ctx, missing.path), sam.isFileWritable(ctx, "$src/b")))
        // The two bytes of "hi" written above.
        assertEquals(2L, sam.getFileSize(src.path))
        assertNull(sam.getDocumentUri(ctx, missing.path, false))
        // With create set, the missing file is made and gets a URI.
        assertTrue(sam.getDocumentUri(ctx, missing.path, true) != null && missing.exists())
        assertNotNull(sam.getFileDescriptor(ctx, src.path))
        val copy = File(ctx.filesDir, "out/b.txt")
        // The out folder does not exist yet; the copy makes it.
        assertTrue(sam.copyFileTo(ctx, src, copy))
        assertEquals("hi", copy.readText())
        // Copying from a missing source returns false instead of throwing.
        assertFalse(sam.copyFile(ctx, "$dir/gone", copy.path))
        // A plain folder is made; a card folder needs a tree.
        val folder = File(ctx.filesDir, "x/y")
        assertTrue(sam.hasAccess(folder.path))
        sam.requestAccess(ctx, folder)
        assertTrue(folder.isDirectory)
        // No tree is persisted in this test, so the card folder has no access.
        assertFalse(sam.hasAccess("${ctx.card}/Movies"))
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var granted: Boolean? = null
        sam.requestPermission(activity, true) { granted = it }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the work posted by the click start the tree picker.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.action)
        // A request code the helper did not start is reported as not handled.
        assertFalse(sam.onActivityResult(null, started.requestCode + 1, Activity.RESULT_OK, null))
        // The matching code with a tree URI is handled, calls back with true and persists that
        // tree as the only grant.
        assertTrue(sam.onActivityResult(null, started.requestCode, Activity.RESULT_OK, Intent().setData(tree)))
        assertEquals(true, granted)
        assertEquals(tree, ctx.contentResolver.persistedUriPermissions.single().uri)
    }
}

/*
 * Checks AndroidUtils helpers under Robolectric: cache file naming, writing and deleting per id,
 * small string, number and exception rules, running work on threads and futures, and notification
 * channels that pick up the chosen sound preference.
 */
package app.ui

import android.app.NotificationManager
import app.download.Download
import com.code.app.R
import java.io.*
import java.util.concurrent.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class AndroidUtilsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val u = AndroidUtils

    @Test
    fun cacheFiles() {
        val dir = app.cacheDir.path
        val files = listOf(u.metaFilePath(7, dir), u.dataFilePath(7, 3, dir), u.dataFilePath(17, 3, dir))
        assertEquals("$dir/7.meta.data $dir/7.3.data", "${files[0]} ${files[1]}")
        files.forEach { File(it).writeText("old") }
        u.writeDataLength(7, 1234, dir)
        u.writeDataLength(8, 1, dir)
        // The length overwrites "old" as one big-endian long at the start of the meta file.
        assertEquals(1234L, DataInputStream(File(files[0]).inputStream()).use { it.readLong() })
        // Writing a length for id 8, which has no files, creates no meta file.
        assertFalse(File(u.metaFilePath(8, dir)).exists())
        u.deleteCacheFiles(7, dir)
        // Id 7's files are gone while 17.3.data stays, so deletion matches the whole id, not a
        // name that merely ends with it.
        assertEquals(listOf(false, false, true), files.map { File(it).exists() })
    }

    @Test
    fun smallRules() {
        assertEquals(3, u.clamp(5, 0, 3))
        // A URL embedded after the host is taken out; "httpdocs" in a path is not treated as one.
        assertEquals("https://b.example.com/y", u.extractUrl("https://a.example.com/https://b.example.com/y"))
        assertEquals("https://a.example.com/httpdocs/f", u.extractUrl("https://a.example.com/httpdocs/f"))
        val wrapped = RuntimeException("outer", IOException("inner"))
        assertTrue(u.isCausedBy(wrapped, IOException::class.java))
        // One level deeper the IOException is no longer found, so only the immediate cause counts.
        assertFalse(u.isCausedBy(RuntimeException(wrapped), IOException::class.java))
        // With no Error in the chain, the throwable's own message is returned.
        assertEquals("outer", u.getCauseMessage(wrapped, Error::class.java))
        assertThrows(OutOfMemoryError::class.java) { u.rethrowIfFatal(OutOfMemoryError()) }
        // A block that throws yields null instead of propagating.
        assertEquals(listOf(42, null), listOf(u.runWithLaxStrictMode(app) { 42 }, u.runWithLaxStrictMode(app) { throw IOException() }))
        val name = ArrayBlockingQueue<String>(1)
        // The queue hands the thread's name back to the test thread; poll waits up to 5 s.
        u.startThread("worker") { name.add(Thread.currentThread().name) }
        assertEquals("worker", name.poll(5, TimeUnit.SECONDS))
        val download = Download(1, "https://c.example.com/v", mapOf("A" to "1"), "/tmp/v")
        // The download's headers are kept, and a Range from byte 0 is added.
        assertEquals(mapOf("A" to "1", "Range" to "bytes=0-"), u.createRequest(download).headers)
        assertEquals("done", u.toListenableFuture { it.set("done") }.get())
        val failed = u.toListenableFuture { throw IOException() }
        // A failing block surfaces as an ExecutionException with the original cause.
        assertTrue(assertThrows(ExecutionException::class.java) { failed.get() }.cause is IOException)
    }

    @Test
    fun notificationChannels() {
        // commit() writes synchronously, so the sound is stored before the channels are created.
        preference.PreferenceUtils.get(app).edit().putString(app.getString(R.string.key_notification_sound), "content://s/1").commit()
        u.createNotificationChannels(app)
        val manager = app.getSystemService(NotificationManager::class.java)
        assertEquals(6, manager.notificationChannels.size)
        // The download_complete channel takes its sound from that preference.
        assertEquals("content://s/1", manager.getNotificationChannel("download_complete").sound.toString())
    }
}

/*
 * Tests FileShareHelper in three areas. Opening a file shows an error toast when no app handles
 * it, starts a view intent with a FileProvider content URI once one does, and fails for a path
 * outside the app's files. It also covers stripping a response body, version-based selection, and
 * binding an extractor and a retriever to an in-memory buffer.
 */
package app.share

import android.content.*
import android.media.*
import androidx.fragment.app.FragmentActivity
import com.code.app.R
import java.io.File
import java.nio.ByteBuffer
import modules.VersionSource
import okhttp3.*
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class FileShareHelperTest {
    /**
     * The companion object, used for the static-style calls; otherCalls also builds an instance.
     */
    private val h = FileShareHelper

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun openFile() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val path = File(activity.filesDir, "a.mp4").apply { writeText("x") }.path
        h.openFile(activity, path)
        // No activity handles the view intent yet, so the helper reports this with a toast.
        assertEquals(activity.getString(R.string.msg_no_app_for_file), toast())
        val player = ComponentName("p", "p.P")
        shadowOf(activity.packageManager).run {
            addActivityIfNotPresent(player)
            // The filter needs CATEGORY_DEFAULT because an implicit startActivity adds that
            // category.
            addIntentFilterForActivity(player, IntentFilter(Intent.ACTION_VIEW, "video/mp4").apply { addCategory(Intent.CATEGORY_DEFAULT) })
            addIntentFilterForActivity(player, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        h.openFile(activity, path)
        val view = shadowOf(activity).nextStartedActivity
        // The path under filesDir maps to the files/ root of the app's FileProvider, and the type
        // comes from the .mp4 extension.
        assertEquals("content://com.code.app.fileprovider/files/a.mp4 video/mp4", view.dataString + " " + view.type)
        h.openFileWithApp(activity, path, Intent.ACTION_VIEW, "p", null, null)
        assertEquals(player, shadowOf(activity).nextStartedActivity.component)
        // A path outside filesDir cannot be shared, so it ends in the failure toast.
        h.openFile(activity, "/proc/a.mp4")
        assertEquals(activity.getString(R.string.msg_file_failed), toast())
    }

    @Test
    fun otherCalls() {
        val helper = FileShareHelper(3)
        val response = Response.Builder().request(Request.Builder().url("http://127.0.0.1/").build())
            .protocol(Protocol.HTTP_1_1).code(200).message("OK").body("x".toResponseBody()).build()
        // stripBody returns a response that keeps everything but its body.
        assertNull(h.stripBody(response)!!.body)
        val asked = mutableListOf<Boolean>()
        fun select(local: Int, remote: Int) = helper.select(RuntimeEnvironment.getApplication(), "k", object : VersionSource {
            override fun getLocalVersion(context: Context, key: String) = local
            override fun getRemoteVersion(context: Context, key: String, exact: Boolean) = remote.also { asked += exact }
        }).selection
        // select(local, remote): equal versions at 0 give 0, equal at 5 give -1, and a newer
        // remote gives 1, both from 3 and from 0.
        assertEquals(listOf(0, -1, 1, 1), listOf(select(0, 0), select(5, 5), select(3, 5), select(0, 2)))
        // One remote query per select; exact is true only when the local version is 0.
        assertEquals(listOf(true, false, false, true), asked)
        val source = DataSource.toDataSource("MediaDataSource")
        // The shadows answer for the "MediaDataSource" source, which the checks below expect the
        // helper's buffer setup to reach.
        ShadowMediaExtractor.addTrack(source, MediaFormat(), ByteArray(4))
        ShadowMediaMetadataRetriever.addMetadata(source, 9, "9")
        val extractor = MediaExtractor().also { helper.initializeExtractor(it, ByteBuffer.allocate(8)) }
        val retriever = MediaMetadataRetriever().also { helper.initializeRetriever(it, ByteBuffer.allocate(8)) }
        // One track and the metadata for key 9 show that both objects were bound to that source.
        assertEquals("1 9", "${extractor.trackCount} ${retriever.extractMetadata(9)}")
    }
}

/*
 * Exercises the downloads list of MainActivity after files are fetched from the test server: rows
 * opening in the audio service or another app, the full-screen viewer's pager, deletion by long
 * press, and the media slider above the list. list() starts the activity with the given server
 * paths. It then waits until every download is past PAUSED and the list shows one row per path.
 * manager is read fresh from DownloadClientFactory on each use, and path(row) gives the saved file
 * of that row's update. request() reads private fields of the Glide request stored on an
 * ImageView, showing what was loaded and how.
 */
package com.code.app.view.download

import android.app.ActivityManager
import android.content.*
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager
import app.media.mapper.MediaMapper
import app.media.model.MediaSliderItem
import app.media.model.MediaType.IMAGE
import app.media.slider.*
import app.playback.PlaybackServiceStateHandler
import app.playback.PlayerState.*
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.request.BaseRequestOptions
import com.code.app.downloader.*
import com.code.app.downloader.manager.DownloadClientFactory
import com.code.app.downloader.model.DownloadStatus.PAUSED
import com.code.app.mediaplayer.AudioPlayerService
import com.code.app.view.main.MainActivity
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.stfalcon.imageviewer.common.pager.MultiTouchViewPager
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ui.media.PageHolder
import ui.pager.ViewerPagerAdapter
import java.io.File
import java.time.Duration

/** The downloads list of MainActivity, on files downloaded from 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class DownloadListTest {
    private val web = TestServer()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    private val manager get() = DownloadClientFactory.create(app)
    private fun path(row: Int) = manager.updates[row].file

    @After
    fun stop() = web.server.shutdown()

    /** The list once the files at paths are fetched. */
    private fun list(vararg paths: String): ListView {
        main = web.main(*paths)
        // Forgets services started during setup, so the first nextStartedService a test sees comes
        // from a tap.
        shadowOf(app).clearStartedServices()
        // Statuses are compared by order; everything up to PAUSED counts as unfinished.
        waitUntil { manager.updates.size == paths.size && manager.updates.none { it.status <= PAUSED } }
        return main.findViewById<ListView>(R.id.lvDownloads).also { waitUntil { it.count == paths.size } }
    }

    private fun ListView.tap(row: Int) = performItemClick(null, row, 0)

    private fun dialog() = ShadowDialog.getLatestDialog()

    /** A field of [view]'s Glide request. */
    private fun request(view: ImageView?, field: String): Any? {
        val request = view!!.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
        // Reflection reads a private field, so the name must match a field of the Glide request
        // class.
        return request.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(request)
    }

    @Test
    fun rowsOpenFinishedAudioInThePlayerAndOtherFilesInAnotherApp() {
        val list = list("/s.mp3", "/t.txt", "/403")
        // A row reads as the file name, two spaces and the status; the 403 response is saved as
        // 403.bin and marked FAILED.
        assertEquals(listOf("s.mp3  COMPLETED", "t.txt  COMPLETED", "403.bin  FAILED"), (0..2).map { list.adapter.getItem(it) })
        // With no image or video among the files, the slider is hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.slider).visibility)
        list.tap(2)
        // A failed row opens nothing: no activity, no service, no dialog.
        assertNull(shadowOf(app).nextStartedActivity ?: shadowOf(app).nextStartedService ?: dialog())
        val viewer = ComponentName("v", "v.V")
        // Registers an app that can VIEW text/plain in the default category, so the text file has
        // somewhere to open.
        shadowOf(app.packageManager).run {
            addActivityIfNotPresent(viewer)
            addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW, "text/plain").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        // FileProvider keeps the roots it read, from an earlier test's folders too.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        list.tap(1)
        // The text file opens in another app with its MIME type.
        assertEquals("text/plain", shadowOf(app).nextStartedActivity.type)
        list.tap(0)
        val play = shadowOf(app).nextStartedService
        // Finished audio starts the player service with the saved file's URI.
        assertEquals(Uri.fromFile(File(path(0))), play.data)

        // The service plays each URI it is started with, in the foreground by the process's importance.
        val processes = shadowOf(app.getSystemService(ActivityManager::class.java))
        // With an empty process list, the service goes foreground on start.
        processes.setProcesses(emptyList())
        val service = Robolectric.buildService(AudioPlayerService::class.java, play).create().startCommand(0, 0).get()
        fun start(intent: Intent) = service.onStartCommand(intent, 0, 0)
        val player = service.player!!.exoPlayer!!
        assertEquals(play.data, player.currentItem!!.uri)
        assertNotNull(shadowOf(service).lastForegroundNotification) // no process entry
        start(Intent()) // no URI: nothing changes
        start(Intent().setData(Uri.parse("b")))
        assertEquals("b", player.currentItem!!.uri.toString())
        // ACTION_STOP drops and releases the player, and the service stops itself.
        start(Intent(AudioPlayerService.ACTION_STOP))
        assertNull(service.player)
        assertTrue(player.released)
        assertTrue(shadowOf(service).isStoppedBySelf)
        val handler = PlaybackServiceStateHandler(service)
        // Importance 100 is ActivityManager's foreground level, so starting again posts no
        // foreground notification.
        val info = ActivityManager.RunningAppProcessInfo().apply { pid = Process.myPid(); importance = 100 }
        processes.setProcesses(listOf(info))
        start(play)
        assertNull(shadowOf(service).lastForegroundNotification)
        // 400 is the cached level; once PLAYING is reported, the service goes foreground.
        info.importance = 400
        handler.handleStateChange(PLAYING)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // Each of these states ends playback: after every restart the player is dropped again.
        for (state in listOf(IDLE, RELEASED, ENDED, ERROR)) {
            start(play)
            handler.handleStateChange(state)
            assertNull(state.name, service.player)
        }
    }

    @Test
    fun viewerShowsImagesAndVideosFromTheTappedOneReusesPagesAndBackClosesIt() {
        list("/a.png", "/b.jpg", "/v.mp4").tap(2)
        // Runs the main looper one second forward so the dialog gets laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the viewer is laid out
        val pager = dialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as MultiTouchViewPager
        val adapter = pager.adapter as ViewerPagerAdapter
        // The viewer opens on the tapped row; only pages 1 and 2 have holders, one image and one
        // video.
        assertEquals(2, pager.currentItem)
        val (image, video) = adapter.allHolders.sortedBy { it.position }
        // The image holder loads row 1's b.jpg file.
        assertEquals(path(1), request(image.imageView, "model"))
        val engine = video.player!!.exoPlayer!!
        assertTrue(engine.playWhenReady)
        assertEquals(path(2), engine.currentItem!!.uri.toString())
        // The video page's view shows the same engine that plays the tapped file, already set to
        // play.
        assertSame(engine, video.videoView.player)
        // A destroyed page's holder is reused; every new one is registered once.
        adapter.destroyItem(pager, 1, image)
        assertSame(image, adapter.instantiateItem(pager, 0))
        val registered = listOf(video, image, adapter.instantiateItem(pager, 1))
        // Registration order: the video and image holders from opening, then the new holder for
        // page 1; the reused holder is not added twice.
        assertEquals(registered, adapter.allHolders)
        assertEquals(registered, adapter.viewer.config.visibilityManager.items)
        assertEquals(registered, adapter.holders.get(0).pageHolders)
        // saveState() saves the bound pages' view state; restoreState() and instantiateItem() bring it back.
        image.imageView.scale = 2f
        val restored = ViewerPagerAdapter(main, adapter.content)
        restored.restoreState(adapter.saveState(), null)
        // The restored adapter binds page 0 to a holder whose image scale is 2 again.
        assertEquals(2f, (restored.instantiateItem(pager, 0) as PageHolder).imageView.scale)
        // During a fake drag the pager reports busy until the drag ends.
        assertTrue(pager.beginFakeDrag())
        assertFalse(pager.isIdle)
        pager.endFakeDrag()
        assertTrue(pager.isIdle)
        dialog().onBackPressed()
        assertFalse(dialog().isShowing)
        // Closing the viewer releases the video engine, possibly through posted work, so the
        // release is polled.
        waitUntil { engine.released }
    }

    @Test
    fun longPressDeletesTheFileOnlyWhenConfirmed() {
        val list = list("/a.png", "/t.txt")
        val file = File(path(0))
        // Opens the long-press dialog for row 0 and answers it with the given button.
        fun press(button: Int) {
            list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
            (dialog() as AlertDialog).getButton(button).performClick()
            waitUntil { true }
        }
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(file.exists())
        press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(file.exists())
        // The deleted file's row leaves the list; only the text file remains.
        assertEquals(listOf("t.txt  COMPLETED"), (0 until list.count).map { list.adapter.getItem(it) })
    }

    @Test
    fun sliderShowsFinishedImagesAndVideosMarksTheSelectedOneAndOpensTheViewer() {
        list("/a.png", "/t.txt", "/b.jpg", "/v.mp4")
        val slider = main.findViewById<ViewPager>(R.id.slider)
        val adapter = slider.adapter as MediaSliderAdapter
        val holders = (0 until adapter.count).map { adapter.instantiateItem(slider, it) as MediaViewHolder }
        // Slider items skip the text file: holders 0 and 1 load a.png and b.jpg, and holder 2
        // plays v.mp4.
        assertEquals(listOf(path(0), path(2)), holders.take(2).map { request(it.imageView, "model") })
        val options = request(holders[0].imageView, "requestOptions") as BaseRequestOptions<*>
        // Images are fitted with FitCenter.
        assertEquals(FitCenter(), options.transformations[Bitmap::class.java])
        val banner = holders[2].bannerView!!
        assertEquals(StyledPlayerView.RESIZE_MODE_FIT, banner.resizeMode)
        val player = banner.engine!!.exoPlayer!!
        assertEquals(path(3), player.currentItem!!.uri.toString())
        // Making the video page primary starts playback.
        adapter.setPrimaryItem(slider, 2, holders[2])
        assertTrue(player.playWhenReady)
        holders[1].imageView!!.elevation = 5f
        // Making page 0 primary raises its image to elevation 10 and pauses the video.
        adapter.setPrimaryItem(slider, 0, holders[0])
        assertEquals(10f, holders[0].imageView!!.elevation)
        assertEquals(5f, holders[1].imageView!!.elevation) // unchanged holders are not touched
        assertFalse(player.playWhenReady)
        val restored = MediaSliderAdapter(main, MediaMapper())
        restored.restoreState(adapter.saveState(), null)
        // The restored adapter keeps the saved primary position 0.
        assertEquals(0, restored.saveState().getInt("primary_position"))
        restored.setItems(listOf(MediaSliderItem(IMAGE, path(0))))
        val page = restored.instantiateItem(slider, 0) as MediaViewHolder
        restored.setPrimaryItem(slider, 0, page)
        // Setting the primary page on the restored adapter applies the same elevation of 10.
        assertEquals(10f, page.imageView!!.elevation)
        adapter.destroyItem(slider, 2, holders[2])
        // Destroying the video page releases its player.
        assertTrue(player.released)
        holders[1].imageView!!.performClick()
        // Tapping slider page 1 opens the viewer on item 1.
        assertEquals(1, (dialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewPager).currentItem)
    }
}

/*
 * Drives MediaPlaybackEngine under Robolectric through four paths. MediaNotificationProvider
 * builds a notification for the current item. ArtworkTarget passes on a loaded bitmap or falls
 * back to a frame decoded from the item's URI. MediaSourceUpdateTask appends a source and seeks,
 * and the audio service re-sends screen-off broadcasts locally. Each test starts from an engine
 * holding only item a.
 */
package app.playback

import android.content.*
import android.graphics.*
import android.net.Uri
import android.os.*
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core2.ObjectHolder
import app.playlist.ArtworkCallback
import app.share.FileShareHelper
import com.code.app.mediaplayer.AudioPlayerService
import com.google.android.exoplayer2.source.MediaSource
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import source.SourceManager
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val context = RuntimeEnvironment.getApplication() as Context
    private val a = ArtworkCallback(1, "A", Uri.parse("a"), "Artist")
    private val b = ArtworkCallback(2, "B", Uri.parse("b"), null)
    /**
     * JUnit makes a new PlaybackTest for each test, so setMediaItems(emptyList()) in one test
     * never reaches another.
     */
    private val engine = MediaPlaybackEngine(context, 1, true, false).apply { initialize(); setMediaItems(listOf(a)) }

    @Test
    fun notificationShowsTheCurrentItemWithButtonsAndLargeIcon() {
        val provider = MediaNotificationProvider(context, "ch", ObjectHolder(null), SourceManager(), FileShareHelper(0), 7)
        val icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // Returns null when the provider gives back no builder, which happens once the engine has
        // no items.
        fun build(buttons: Boolean) =
            provider.buildNotification(engine.exoPlayer!!, NotificationCompat.Builder(context, "ch"), buttons, icon)?.build()
        val built = build(true)!!
        assertEquals("A", built.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Artist", built.extras.getString(NotificationCompat.EXTRA_TEXT))
        // With buttons the current item gets one action; without them, actions is null rather than
        // empty.
        assertEquals(1, built.actions.size)
        assertNotNull(built.getLargeIcon())
        assertNull(build(false)!!.actions)
        engine.setMediaItems(emptyList())
        assertNull(build(true))
    }

    @Test
    fun artworkIsDeliveredOrDecodedFromTheArtworkUri() {
        val delivered = ArrayList<Bitmap?>()
        val target = ArtworkTarget(8, 8, engine) { delivered.add(it) }
        val loaded = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // A successful load is passed on as is.
        target.onResourceReady(loaded, null)
        val frame = Bitmap.createBitmap(IntArray(4) { Color.RED }, 2, 2, Bitmap.Config.ARGB_8888)
        // Registers a frame for a's URI in the shadow retriever, so the failed load below has
        // something to decode.
        ShadowMediaMetadataRetriever.addFrame(context, a.uri, 1, frame)
        // On failure the target decodes the current item's artwork URI instead, and the engine
        // keeps the result as its artwork.
        target.onLoadFailed(null)
        assertSame(loaded, delivered[0])
        // sameAs compares pixels, because the decoded frame is a new bitmap.
        assertTrue(frame.sameAs(delivered[1]))
        assertSame(delivered[1], engine.artwork)
    }

    @Test
    fun updateTaskAddsTheSourceAndSeeksAndLogsFailures() {
        val player = engine.exoPlayer!!
        // Puts window 0 at 5000 ms so the update task's seek can be seen to move it.
        player.seekTo(0, 5000)
        // This run appends b and moves playback to the start of it, index 1 at position 0.
        MediaSourceUpdateTask(engine, true, MediaSource(b.uri, b), 1).run()
        assertEquals(listOf(a.uri, b.uri), player.mediaItems.map { it.uri })
        assertEquals(1, player.currentWindowIndex)
        assertEquals(0L, player.currentPosition)
        val logged = ArrayList<Throwable?>()
        // Collects the throwable of every log call so the listener's failure can be found.
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                logged.add(t)
            }
        })
        val failure = Exception()
        // This listener throws on every state change; the run below still completes and logs that
        // exception once instead of throwing it.
        engine.addListener(object : BaseStateHandler() {
            override val shouldRetainService = false
            override fun handleStateChange(state: PlayerState) = throw failure
        })
        MediaSourceUpdateTask(engine, false, MediaSource(a.uri, a), 0).run()
        // Removes the tree so later tests do not log into this list.
        Timber.uprootAll()
        // The append still happened despite the failing listener.
        assertEquals(3, player.mediaItems.size)
        assertSame(failure, logged.single())
    }

    @Test
    fun screenBroadcastsAreSentAgainLocally() {
        val received = ArrayList<String?>()
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                received.add(intent.action)
            }
        }, IntentFilter(Intent.ACTION_SCREEN_OFF))
        Robolectric.buildService(AudioPlayerService::class.java).create() // registers ScreenStateReceiver
        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Idling the main looper delivers the system broadcast and the local re-send before the
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Intent.ACTION_SCREEN_OFF), received)
        // A null intent is ignored without throwing.
        ScreenStateReceiver().onReceive(context, null) // dropped
    }
}

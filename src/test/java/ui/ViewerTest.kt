package ui

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import androidx.room.h_2
import androidx.room.n_2
import app.media.mapper.MediaMapper
import app.media.model.MediaSliderItem
import app.media.model.MediaType.*
import app.media.slider.MediaSliderAdapter
import app.media.slider.MediaViewHolder
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.*
import com.bumptech.glide.request.BaseRequestOptions
import com.code.app.view.main.MainActivity
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.stfalcon.imageviewer.common.pager.MultiTouchViewPager
import kotlinx.coroutines.i0_2
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ui.media.*
import ui.pager.ViewerPagerAdapter
import ui.viewer.BoundFunctionAdapter

@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val pager = MultiTouchViewPager(activity)

    /** Lays [content] out in the pager, in a window. */
    private fun show(vararg content: MediaContent) = ViewerPagerAdapter(activity, content.toList()).also {
        pager.adapter = it
        activity.setContentView(pager)
        val size = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY)
        pager.measure(size, size)
        pager.layout(0, 0, 100, 100)
    }

    @Test
    fun pagesShowImagesAndVideosAndReuseHolders() {
        val adapter = show(
            MediaContent("a", IMAGE, "a", null),
            MediaContent("v1", VIDEO, "v1", null),
            MediaContent("v2", VIDEO, "v2", null)
        )
        val (image, video) = adapter.allHolders
        assertEquals("a", request(image.imageView, "model"))
        val first = video.player!!.exoPlayer!!
        assertTrue(first.playWhenReady)
        assertEquals("v1", first.currentItem!!.uri.toString())
        assertSame(first, video.videoView.player)
        // Destroyed, unbound, reused; the old engine is released.
        adapter.destroyItem(pager, 1, video)
        assertSame(video, adapter.instantiateItem(pager, 2))
        assertTrue(first.released)
        assertEquals("v2", video.player!!.exoPlayer!!.currentItem!!.uri.toString())
        val registered = listOf(image, video, adapter.instantiateItem(pager, 1))
        assertEquals(registered, adapter.allHolders)
        assertEquals(registered, adapter.viewer.config.visibilityManager.items)
        assertEquals(registered, adapter.holders.get(0).pageHolders)
        // h() saves the bound pages' view state; g() and e() bring it back.
        image.imageView.scale = 2f
        val restored = ViewerPagerAdapter(activity, adapter.content)
        restored.restoreState(adapter.saveState(), null)
        assertEquals(2f, (restored.instantiateItem(pager, 0) as PageHolder).imageView.scale)
    }

    @Test
    fun callbacksReachTheirReceivers() {
        show(MediaContent("a", IMAGE, "a", null), MediaContent("b", IMAGE, "b", null))
        assertTrue(pager.beginFakeDrag())
        assertFalse(pager.D0)
        pager.endFakeDrag()
        assertTrue(pager.D0)
        fun adapter(type: Int, receiver: Any) = BoundFunctionAdapter(1, receiver, Any::class.java, "f", "f()", 0, type)
        val tracker = h_2()
        adapter(1, tracker).invoke(setOf("t"))
        tracker.c["o"] = n_2()
        runCatching { adapter(1, tracker).invoke(setOf("t")) }
        assertFalse(tracker.d.isLocked) // the copy is walked without the lock
        val completion = i0_2()
        val error = Exception()
        adapter(3, completion).invoke(error)
        assertSame(error, completion.deferred.getCompletionExceptionOrNull())
    }

    /** A field of [view]'s Glide request. */
    private fun request(view: ImageView?, field: String): Any? {
        val request = view!!.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
        return request.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(request)
    }

    private fun transformOf(view: ImageView?) =
        (request(view, "requestOptions") as BaseRequestOptions<*>).transformations[Bitmap::class.java]

    @Test
    fun sliderShowsItsItemsAndMarksTheSelectedPage() {
        val adapter = MediaSliderAdapter(activity, MediaMapper())
        adapter.setItems(listOf(
            MediaSliderItem(IMAGE, "a", kind = 1),
            MediaSliderItem(IMAGE, "b", radius = 12),
            MediaSliderItem(VIDEO, "c", kind = 1),
            MediaSliderItem(null, "d") // unknown type: an image page
        ))
        val holders = (0 until adapter.count).map { adapter.instantiateItem(pager, it) as MediaViewHolder }
        assertEquals(CenterCrop(), transformOf(holders[0].imageView))
        assertEquals(MultiTransformation(FitCenter(), RoundedCorners(12)), transformOf(holders[1].imageView))
        assertEquals(FitCenter(), transformOf(holders[3].imageView))
        val banner = holders[2].bannerView!!
        assertEquals(StyledPlayerView.RESIZE_MODE_ZOOM, banner.resizeMode)
        val player = banner.engine!!.exoPlayer!!
        assertEquals("c", player.currentItem!!.uri.toString())
        adapter.setPrimaryItem(pager, 0, holders[0])
        assertEquals(10f, holders[0].imageView!!.elevation)
        holders[1].imageView!!.elevation = 5f
        adapter.setPrimaryItem(pager, 2, holders[2])
        assertEquals(0f, holders[0].imageView!!.elevation)
        assertEquals(5f, holders[1].imageView!!.elevation) // unchanged holders are not touched
        assertTrue(player.playWhenReady)
        val restored = MediaSliderAdapter(activity, MediaMapper())
        restored.restoreState(adapter.saveState(), null)
        assertEquals(2, restored.saveState().getInt("primary_position"))
        adapter.destroyItem(pager, 2, holders[2])
        assertTrue(player.released)
        assertEquals(3, pager.childCount)
    }
}

/*
 * Serves media pages to a ViewPager from a pool of reusable page holders, showing each item as a
 * video player or a zoomable image. instantiateItem() takes the first unbound holder from the
 * group stored under key 0, or builds a new one, then binds it to a position and fills it from the
 * content list. destroyItem() removes the holder's view and frees it for reuse. saveState()
 * records the view hierarchy of every bound holder under its position, and restoreState() and
 * instantiateItem() read that map back. getCount() and the content lookups cast this to
 * ViewerPagerAdapter, so a subclass of any other type throws ClassCastException.
 */
package ui.viewer

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import app.playback.MediaPlaybackEngine
import app.playlist.ArtworkCallback
import com.code.app.R
import com.google.android.exoplayer2.ui.StyledPlayerView
import java.util.ConcurrentModificationException
import com.github.chrisbanes.photoview.PhotoView
import ui.media.MediaType
import ui.media.PageHolder
import ui.pager.ViewerDragListener
import ui.pager.ViewerPagerAdapter
import util.loadImage

abstract class MediaPagerAdapter : PagerAdapter() {
    /**
     * Holder groups keyed by int. instantiateItem() only reads and writes key 0, while saveState()
     * walks every key.
     */
    val holders: SparseArray<PageGroup> = SparseArray()


    /**
     * Saved view hierarchy states, keyed by page position.
     */
    var savedStates: SparseArray<Parcelable> = SparseArray()

    override fun destroyItem(
        container: ViewGroup,
        position: Int,
        item: Any
    ) {
        // Items that are not a PageHolder are ignored. Clearing bound hands the holder back to the
        // pool that instantiateItem() draws from.
        val holder = item as? PageHolder
        if (holder != null) {
            container.removeView(holder.view)
            holder.bound = false
        }
    }

    override fun getCount(): Int {
        return (this as ViewerPagerAdapter).content.size
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, page: Any) {
    }

    override fun instantiateItem(
        container: ViewGroup,
        position: Int
    ): Any {
        var group: PageGroup? = holders.get(0)
        if (group == null) {
            group = PageGroup(this)
            holders.put(0, group)
        }
        val groupHolders = group.pageHolders
        var holder: PageHolder? = null
        var i = 0
        val i1 = groupHolders.size
        while (i < i1) {
            val candidate = groupHolders[i]
            if (!candidate.bound) {
                holder = candidate
                break
            }
            i++
        }

        // A new holder nests a PhotoView, enabled only when zooming is, inside the inflated page
        // layout. The holder is registered with the visibility manager (once, checked by indexOf),
        // with the adapter's list of all holders and with this group's pool.
        if (null == holder) {
            val adapter = group.adapter as ViewerPagerAdapter
            val photoView = PhotoView(adapter.context)
            photoView.id = ViewerPagerAdapter.PHOTO_VIEW_ID
            photoView.isEnabled = adapter.zoomEnabled
            photoView.setOnViewDragListener(ViewerDragListener(photoView, 0))
            val visibilityManager = adapter.viewer.config.visibilityManager
            val pageView = LayoutInflater.from(photoView.context).inflate(R.layout.viewer_page, null)
            val pagePlayerView = pageView.findViewById<StyledPlayerView>(R.id.viewer_player_view)
            pagePlayerView.setControllerAutoShow(false)
            pagePlayerView.setControllerShowTimeoutMs(3000)
            pagePlayerView.setUseArtwork(true)
            pagePlayerView.setShowBuffering(StyledPlayerView.SHOW_BUFFERING_WHEN_PLAYING)
            pageView.findViewById<FrameLayout>(R.id.viewer_image_frame).addView(photoView)
            holder = PageHolder(pageView, photoView, pagePlayerView)
            val managedHolders = visibilityManager.items
            if (managedHolders.indexOf(holder) == -1) {
                managedHolders.add(holder)
            }
            adapter.allHolders.add(holder)
            groupHolders.add(holder)
        }

        val view: View = holder.view

        // The holder is marked bound before content is loaded, so a later instantiateItem() scan
        // skips it.
        holder.bound = true
        holder.position = position
        container.addView(view)

        val mediaContent = (this as ViewerPagerAdapter).content[position]

        val mediaListener = holder.mediaListener
        val playerView = holder.videoView
        val imageView = holder.imageView
        val url = mediaContent.url
        holder.mediaContent = mediaContent
       // Video pages show only the player view and image pages only the PhotoView, since a reused
       // holder may have shown the other type.
       if (mediaContent.type == MediaType.VIDEO) {
           playerView.visibility = View.VISIBLE
           imageView.visibility = View.GONE
           // A reused holder may still own a player from its previous page. That player loses the
           // listener and is released before a new engine replaces it.
           holder.player?.let {
               it.removeListener(mediaListener)
               it.release()
           }
           val appContext = imageView.context.applicationContext

           val engine = MediaPlaybackEngine(appContext,
               2, false, true)
           holder.player = engine
           engine.initialize()
           holder.player?.let {
               // The playlist has one item, built from the content name's hash, the name, the
               // parsed URL and the description. repeatAll() then loops it.
               val artworkCallback = ArtworkCallback(
                   mediaContent.name.hashCode(),
                   mediaContent.name,
                   Uri.parse(url),
                   mediaContent.description
               )
               it.setMediaItems(listOf(artworkCallback))

           }

           holder.player?.repeatAll()

           holder.player?.addListener(mediaListener)
           holder.player?.start()
           holder.attachPlayer()
       }else {
           playerView.visibility = View.GONE
           imageView.visibility = View.VISIBLE
           imageView.loadImage(url)
       }
        // Restores state saved under key "a" for this position, the same key saveState() writes.
        // Positions with no Bundle or no "a" entry are left as inflated.
        val state = savedStates.get(position)
        val savedViewState = (if ((null != state) && (state is Bundle) && state.containsKey("a")) state.getSparseParcelableArray<Parcelable>(
            "a"
        ) else null)
        savedViewState?.let { view.restoreHierarchyState(it) }
        return holder
    }

    override fun isViewFromObject(
        view: View,
        obj: Any
    ): Boolean {
        // Pages are PageHolder objects, matched to their view by reference.
        return (obj is PageHolder) && (obj.view == view)
    }

    override fun restoreState(
        state: Parcelable?,
        loader: ClassLoader?
    ) {
        if ((null != state) && (state is Bundle)) {
            state.classLoader = loader
            // A missing "c" entry, or one that reads as null, resets the map to empty. A null or
            // non-Bundle state leaves savedStates unchanged.
            savedStates = if (state.containsKey("c")) {
                state.getSparseParcelableArray<Parcelable>("c") ?: SparseArray()
            } else SparseArray()

        }
    }

    override fun saveState(): Bundle {
        val activeList = ArrayList<PageHolder>()
        var i2 = 0
        val size1 = holders.size()
        while (i2 < size1) {
            // Throws if the group map changes size while it is being walked.
            if (size1 != holders.size()) {
                throw ConcurrentModificationException()
            }
            holders.keyAt(i2)
            val group = holders.valueAt(i2)
            var i3 = 0
            val size2 = group.pageHolders.size
            while (i3 < size2) {
                val holder = group.pageHolders[i3]
                // Only bound holders are kept, because unbound holders sit in the pool with no
                // page attached.
                if (holder.bound) {
                    activeList.add(holder)
                }

                i3++
            }

            i2++
        }
        var i = 0
        val size = activeList.size
        while (i < size) {
            val holder1:PageHolder = activeList[i]
            val viewState = SparseArray<Parcelable>()
            holder1.view.saveHierarchyState(viewState)
            val pageState = Bundle()
            pageState.putSparseParcelableArray("a", viewState)
            // Keyed by the holder's current position, so instantiateItem() can find the state when
            // that position is shown again.
            savedStates.put(holder1.position, pageState)

            i++
        }

        val bundle = Bundle()
        // The whole savedStates map is returned under "c", so states of pages destroyed earlier
        // are saved too.
        bundle.putSparseParcelableArray("c", savedStates)
        return bundle
    }

}

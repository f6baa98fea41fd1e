/*
 * Supplies ViewPager pages for media items, inflating an image page or a video banner page
 * depending on each item's mapped media type. Each holder is recorded by position in a sparse
 * array, so setPrimaryItem can flip selection on every live page, raising the chosen image's
 * elevation or letting video holders update. destroyItem removes the holder from the map and
 * releases it. Only the primary position is kept through saveState and restoreState.
 */
package app.media.slider

import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.PagerAdapter
import app.media.listener.MediaSliderListener
import app.media.mapper.MediaMapper
import app.media.model.MediaSliderItem
import app.media.model.MediaType
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.code.app.R
import com.code.app.easybanner.view.BannerPlayerView
import com.code.app.view.main.MainActivity
import timber.log.Timber

class MediaSliderAdapter(activity: MainActivity, private val mediaMapper: MediaMapper) :
    PagerAdapter() {

    var listener: MediaSliderListener? = null

    private val inflater = LayoutInflater.from(activity)
    /**
     * A width of 1 makes each page fill the pager.
     */
    private val pageWidth = 1f

    /**
     * Holds holders only for pages currently instantiated; entries are added in instantiateItem
     * and removed in destroyItem.
     */
    private val holdersByPosition = SparseArray<MediaViewHolder>()

    private val items = ArrayList<MediaSliderItem>()

    /** Hands the slider its items; the pager rebuilds its pages. */
    fun setItems(list: List<MediaSliderItem>) = items.run { clear(); addAll(list); notifyDataSetChanged() }

    /**
     * -1 means no primary page yet; also the default when restored state lacks the key.
     */
    private var primaryPosition = -1

    override fun getCount(): Int = items.size


    override fun getPageWidth(position: Int): Float = pageWidth

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = items[position]
        // Unknown media types fall back to the image entry
        val mediaType = (mediaMapper.entries[item.type] ?: mediaMapper.entries[MediaType.IMAGE])
        ?: throw IllegalArgumentException("Media type is not supported ${item.type}")

        // Any layout other than IMAGE_LAYOUT gets a video page; the adapter listener is copied at
        // creation, so later changes do not reach existing holders.
        val holder = when (mediaType.layout) {
            IMAGE_LAYOUT -> {
                inflater.inflate(R.layout.itemview_slider, container, false).let {
                    // The safe cast leaves imageView null when the inflated root is not an
                    // ImageView, and image loading is then skipped.
                    MediaViewHolder(it, IMAGE_LAYOUT).apply { imageView = it as? ImageView }
                }
            }
            else -> {
                inflater.inflate(R.layout.itemview_banner_video, container, false).let {
                    MediaViewHolder(it, VIDEO_LAYOUT).apply { bannerView = it as? BannerPlayerView }
                }
            }
        }.apply { this.listener = this@MediaSliderAdapter.listener }

        when (holder.kind) {
            IMAGE_LAYOUT -> {
                try {
                    holder.imageView?.let { imageView ->
                        var builder = Glide.with(imageView).load(item.url)
                        // With a radius, scaling and rounded corners go into one transformation;
                        // kind 1 picks center crop and any other kind fit center, the same rule
                        // used without a radius.
                        builder = if (item.radius != null) {
                            builder.transform(MultiTransformation(
                                if (item.kind == 1) CenterCrop() else FitCenter(),
                                RoundedCorners(item.radius ?: 0)))
                        }
                        else if (item.kind == 1) {
                            builder.apply(RequestOptions().centerCrop())
                        }
                        else {
                            builder.apply(RequestOptions().fitCenter())
                        }
                        builder.transition(DrawableTransitionOptions.withCrossFade()).into(imageView)
                        // The last argument is 0 for image pages and 1 for video pages.
                        imageView.setOnClickListener(MediaClickListener(holder, position, item, imageView, 0))
                    }
                } catch (e: Throwable) {
                    // Load errors are only logged; the page is still added and tracked below.
                    Timber.e(e)
                }
            }
            else -> {
                holder.bannerView?.let { player ->
                    player.setScaleType(item.kind)
                    player.setVideo(item.url)
                    player.setOnClickListener(MediaClickListener(holder, position, item, player, 1))
                }
                // Runs even when the banner view is missing.
                holder.update()
            }
        }

        // The holder, not the view, is the page key; isViewFromObject matches it back through its
        // view.
        container.addView(holder.view, 0)
        holdersByPosition.put(position, holder)
        return holder
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == (obj as? MediaViewHolder)?.view
    }

    override fun finishUpdate(container: ViewGroup) {
        // Do nothing
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        // Anything other than a Bundle is ignored and the current primary position stays.
        if (state != null && state is Bundle) {
            state.classLoader = loader
            primaryPosition = state.getInt(KEY_VIDEO_PRIMARY_POSITION, -1)
        }
    }

    override fun saveState(): Bundle {
        return Bundle().apply { putInt(KEY_VIDEO_PRIMARY_POSITION, primaryPosition) }
    }

    /**
     * ViewPager calls this repeatedly; the pass runs when the position changes or its page is not
     * marked yet (pages rebuilt after a restore), and each holder is touched only when its selected
     * flag flips.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        // A holder missing from the map yields null rather than false, so only a known unselected
        // holder forces a pass at the same position.
        if(position != primaryPosition || holdersByPosition[position]?.selected == false) {
            primaryPosition = position
            var i = 0
            // Walks the sparse array by index, visiting every live holder once.
            val size = holdersByPosition.size()
            while (i < size) {
                val key = holdersByPosition.keyAt(i)
                val holder = holdersByPosition.valueAt(i)
                val selected = key == position

                when(holder.kind) {
                    IMAGE_LAYOUT -> {
                        if (holder.selected != selected) {
                            holder.selected = selected
                            holder.imageView?.let { ViewCompat.setElevation(it, if(selected) 10f else 0f) }
                        }
                    }
                    else -> {
                        if (holder.selected != selected) {
                            holder.selected = selected
                            holder.update()
                        }
                    }
                }
                i++
            }
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The holder leaves the map before release, so later selection passes no longer touch it.
        holdersByPosition.remove(position)
        (obj as? MediaViewHolder)?.apply {
            container.removeView(view)
            // Clearing the view and listener drops references to the removed page before the
            // holder is released.
            view = null
            listener = null
            release()
        }
    }

    companion object {
        const val IMAGE_LAYOUT = 0
        const val VIDEO_LAYOUT = 1

        private const val KEY_VIDEO_PRIMARY_POSITION = "primary_position"
    }
}

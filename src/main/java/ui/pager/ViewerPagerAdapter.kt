/*
 * Describes the media viewer's pages together with a nested settings chain: Viewer holds Config,
 * which holds VisibilityManager. Every level has a default, and each default is built anew per
 * construction, so two adapters made without arguments never share a VisibilityManager.
 */
package ui.pager

import android.content.Context
import com.code.app.R
import ui.media.MediaContent
import ui.media.PageHolder
import ui.viewer.MediaPagerAdapter

/** The media viewer's pages, one per item of [content]; [zoomEnabled] lets photos zoom. */
class ViewerPagerAdapter(
    val context: Context,
    val content: List<MediaContent>,
    val zoomEnabled: Boolean = true,
    val viewer: Viewer = Viewer()
) : MediaPagerAdapter() {
    /** Every holder this adapter made. */
    val allHolders = ArrayList<PageHolder>()

    /** The viewer's settings. */
    class Viewer(val config: Config = Config())

    class Config(val visibilityManager: VisibilityManager = VisibilityManager())

    /** The pages whose visibility the viewer follows. */
    class VisibilityManager {
        val items = ArrayList<PageHolder>()
    }

    companion object {
        /**
         * Read once, when the companion object is first loaded.
         */
        val PHOTO_VIEW_ID = R.id.viewer_photo
    }
}

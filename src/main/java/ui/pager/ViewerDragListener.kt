/*
 * Each drag recomputes the PhotoView's edge-intercept flag from its current scale, so the rule
 * follows zoom changes made between drags.
 */
package ui.pager

import com.github.chrisbanes.photoview.OnViewDragListener
import com.github.chrisbanes.photoview.PhotoView

/**
 * Drags on a viewer page (kind 0): the pager may take an edge drag only while the photo is not
 * zoomed.
 */
class ViewerDragListener(private val view: PhotoView, val kind: Int) : OnViewDragListener {
    override fun onDrag(dx: Float, dy: Float) {
        view.allowParentInterceptOnEdge = view.scale == 1f
    }
}

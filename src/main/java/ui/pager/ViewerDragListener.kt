package ui.pager

import s3.j

/**
 * Drags on a viewer page (kind 0): the pager may take an edge drag only while the photo is not
 * zoomed.
 */
class ViewerDragListener(private val view: j, val kind: Int) : j.OnViewDragListener {
    override fun onDrag(dx: Float, dy: Float) {
        view.allowParentInterceptOnEdge = view.scale == 1f
    }
}

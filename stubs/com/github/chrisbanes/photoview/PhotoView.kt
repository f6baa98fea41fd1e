package com.github.chrisbanes.photoview

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

/**
 * Stands in for Chris Banes' PhotoView (com.github.chrisbanes:PhotoView, which the Maven registry
 * here does not serve): an ImageView that keeps its zoom scale across state saves and reports
 * drags. It does not zoom on gestures.
 */
class PhotoView(context: Context) : AppCompatImageView(context) {
    var scale = 1f
    var allowParentInterceptOnEdge = true
    private var dragListener: OnViewDragListener? = null
    private var lastX = 0f
    private var lastY = 0f

    fun setOnViewDragListener(listener: OnViewDragListener?) {
        dragListener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_MOVE) {
            dragListener?.onDrag(event.x - lastX, event.y - lastY)
            // Unlike PhotoView, which lets the parent intercept only when the image is at an edge,
            // this stub decides on every move from the flag alone.
            parent?.requestDisallowInterceptTouchEvent(!allowParentInterceptOnEdge)
        }
        lastX = event.x
        lastY = event.y
        return true
    }

    override fun onSaveInstanceState(): Parcelable = Bundle().apply {
        putParcelable("super", super.onSaveInstanceState())
        putFloat("scale", scale)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        val bundle = state as? Bundle ?: return super.onRestoreInstanceState(state)
        scale = bundle.getFloat("scale", 1f)
        super.onRestoreInstanceState(bundle.getParcelable("super"))
    }
}

/** PhotoView's drag listener: told of each drag's move. */
fun interface OnViewDragListener {
    fun onDrag(dx: Float, dy: Float)
}

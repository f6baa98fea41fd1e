package com.stfalcon.imageviewer.common.pager

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager
import ui.viewer.BoundFunctionAdapter

/**
 * Stands in for StfalconImageViewer's MultiTouchViewPager: a ViewPager whose `isIdle` follows
 * its scroll state through the adapter the library binds to it.
 */
class MultiTouchViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {
    @JvmField
    var isIdle = true

    init {
        val onScrollState = BoundFunctionAdapter(
            1, this, MultiTouchViewPager::class.java, "onPageScrollStateChanged",
            "onPageScrollStateChanged(I)V", 0, 0
        )
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) = onScrollState.invoke(state)
        })
    }
}

/*
 * A LinearLayout panel that hides itself when its child with id no is tapped, and that requests a
 * fresh layout shortly after each configuration change.
 */
package com.code.app.sheetview

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class BottomDialogExitConfirmation(context: Context, attrs: AttributeSet):LinearLayout(context, attrs) {
    companion object {
        const val DEFAULT_STATE = 0
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<View>(R.id.no).setOnClickListener {
            visibility = View.GONE
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Handler() binds to the calling thread's looper, here the UI thread; the 30 ms delay puts
        // requestLayout after the configuration change has been handled.
        val handler = Handler()
        handler.postDelayed({ requestLayout() }, 30)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

}

/*
 * A plain LinearLayout subclass, inflated from XML through its two-argument constructor.
 */
package com.code.app.view.download

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/** The download screen's panel: URL field, button, error message, bottom line and the file list. */
class DownloadInputView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Looked up on each read, so it is null when the layout has no such child.
     */
    val tvErrorMessage: TextView? get() = findViewById(R.id.tvErrorMessage)
}

/*
 * Glide.with(this) ties the load to this view's lifecycle.
 */
package util

import android.widget.ImageView
import com.bumptech.glide.Glide

/** Loads the image at [url] into this view with Glide. */
fun ImageView.loadImage(url: String?) {
    Glide.with(this).load(url).into(this)
}

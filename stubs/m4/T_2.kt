package m4

import android.net.Uri

/** Stands in for ExoPlayer's MediaSource (R8 name m4.T): one item to play, its uri and its tag. */
open class T_2(val uri: Uri?, val tag: Any? = null)

package com.google.android.exoplayer2.source

import android.net.Uri

/** Stands in for ExoPlayer's MediaSource: one item to play, its uri and its tag. */
open class MediaSource(val uri: Uri?, val tag: Any? = null)

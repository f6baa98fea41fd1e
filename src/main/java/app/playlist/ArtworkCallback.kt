package app.playlist

import android.net.Uri

/** One media item of a playlist: what it is called, where it plays from and its artwork. */
data class ArtworkCallback(val id: Int, val name: String, val uri: Uri, val description: String?)

/*
 * Reports whether a storage permission request was granted; a lambda can implement it.
 */
package permission

/** Answers a storage permission request. */
fun interface PermissionCallback {
    fun onResult(granted: Boolean)
}

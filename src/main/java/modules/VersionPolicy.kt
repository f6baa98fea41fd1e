/*
 * A policy picks between a module's local and remote versions, read through a VersionSource, and
 * returns both along with its choice.
 */
package modules

import android.content.Context

/** Chooses between the local and the remote version of a module. */
interface VersionPolicy {
    fun select(context: Context, consentKey: String, result: VersionSource): VersionSelection
}

/** Where the versions of a module are read. */
interface VersionSource {
    fun getLocalVersion(context: Context, key: String): Int

    fun getRemoteVersion(context: Context, key: String, exact: Boolean): Int
}

/** The versions found and the one chosen (0 none, -1 local, 1 remote). */
class VersionSelection {
    var localVersion = 0
    var remoteVersion = 0
    /**
     * All three fields start at 0, so a new selection means no version is chosen until a policy
     * sets them.
     */
    var selection = 0
}

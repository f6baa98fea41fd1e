/*
 * Pairs one adapter with a growable list that starts empty.
 */
package ui.viewer

import ui.media.PageHolder

/** The page holders one adapter made, bound or free for reuse. */
class PageGroup(val adapter: MediaPagerAdapter) {
    val pageHolders = ArrayList<PageHolder>()
}

/*
 * Row-tap callback for ItemAdapter lists, which a lambda can implement.
 */
package listener

import adapter.ItemAdapter
import android.view.View

/** Told of a tap on the row at [position] of [adapter]. */
fun interface ItemClickListener {
    fun onItemClick(adapter: ItemAdapter, view: View, position: Int)
}

/*
 * Shows a fixed list in a RecyclerView, one platform text row per item filled with the item's
 * toString, and passes a tap to the optional listener along with this adapter, the tapped view and
 * the row's position.
 */
package adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import listener.ItemClickListener

/** Lists [items] as one line of text each and hands a tap on a row to [listener]. */
class ItemAdapter(private val items: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var listener: ItemClickListener? = null

    fun getItem(position: Int): Any = items[position]

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough here, and
        // the row is reached again through itemView.
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = items[position].toString()
        // adapterPosition and listener are both read when the tap happens, so a row that has moved
        // reports where it is now, and a listener set after binding still hears the tap.
        holder.itemView.setOnClickListener { listener?.onItemClick(this, it, holder.adapterPosition) }
    }
}

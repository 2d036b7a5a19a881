/*
 * Lists episodes, either replacing the whole list with set() or appending a batch with addAll().
 * Taps report the episode together with its row position.
 */
package br.com.bribenex.animes.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.bribenex.animes.R
import br.com.bribenex.animes.data.Episode

class EpisodeAdapter(
    private val onClick: (Episode, Int) -> Unit
) : RecyclerView.Adapter<EpisodeAdapter.VH>() {

    private val items = mutableListOf<Episode>()

    fun set(newItems: List<Episode>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun addAll(newItems: List<Episode>) {
        // The start index is read before appending so the insert notice covers only the new rows,
        // e.g. 20 existing plus 10 new notifies positions 20 to 29.
        val start = items.size
        items.addAll(newItems)
        notifyItemRangeInserted(start, newItems.size)
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val index: TextView = itemView.findViewById(R.id.epIndex)
        val meta: TextView = itemView.findViewById(R.id.epMeta)
        val title: TextView = itemView.findViewById(R.id.epTitle)
        @Suppress("unused") val play: ImageView = itemView.findViewById(R.id.epPlay)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ep = items[position]

        // Episodes with num 0 or less show "EP", giving the meta text "Episódio EP"; num 7 gives
        // "7" and "Episódio 7".
        val num = if (ep.num > 0) ep.num.toString() else "EP"
        holder.index.text = num
        holder.meta.text = "Episódio $num"
        holder.title.text = ep.title

        holder.itemView.setOnClickListener { onClick(ep, position) }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Returns the same count as getItemCount().
     */
    fun itemCountReal(): Int = items.size
}

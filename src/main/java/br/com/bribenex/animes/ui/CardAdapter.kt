/*
 * Backs a list of anime cards with two lists: set() fills both the visible list and a full copy,
 * and filter() rebuilds the visible list from that copy by title or word initials. setLoading()
 * appends or removes a sentinel card that binds as a progress spinner. Posters load through Glide,
 * and a tap reports the bound card.
 */
package br.com.bribenex.animes.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.bribenex.animes.R
import br.com.bribenex.animes.data.Card

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class CardAdapter(
    private val onItemClick: (Card) -> Unit
) : RecyclerView.Adapter<CardAdapter.VH>() {

    private val items = mutableListOf<Card>()
    /**
     * Unfiltered copy written only by set(). filter() rebuilds items from it, so a loading
     * sentinel, which is only ever added to items, is dropped whenever a filter runs.
     */
    private val full = mutableListOf<Card>()

    private companion object {
        // Title marking the placeholder row; any card with exactly this title binds as the spinner
        // and gets no click listener.
        const val LOADING = "__loading__"
    }

    fun set(newItems: List<Card>) {
        items.clear()
        items.addAll(newItems)
        full.clear()
        full.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Returns a new list, so callers can't change the adapter's contents through it.
     */
    fun items(): List<Card> = items.toList()

    fun filter(query: String) {
        val q = query.trim().lowercase()
        if (q.isBlank()) {
            items.clear()
            items.addAll(full)
            notifyDataSetChanged()
            return
        }
        val out = full.filter { c ->
            val title = c.title.lowercase()
            // Falls back to the initials of whitespace-separated words: "shingeki no kyojin" gives
            // "snk", so the query "snk" or "nk" matches.
            title.contains(q) || run {
                val initials = title.split(Regex("\\s+")).joinToString("") { it.take(1) }
                initials.contains(q)
            }
        }
        items.clear()
        items.addAll(out)
        notifyDataSetChanged()
    }

    fun setLoading(loading: Boolean) {
        if (loading) {
            // Keeps at most one sentinel, so repeated calls with true change nothing.
            if (items.any { it.title == LOADING }) return
            items.add(Card(title = LOADING))
            notifyItemInserted(items.size - 1)
        } else {
            val idx = items.indexOfFirst { it.title == LOADING }
            if (idx >= 0) {
                items.removeAt(idx)
                notifyItemRemoved(idx)
            }
        }
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val poster: ImageView = itemView.findViewById(R.id.posterView)
        val title: TextView = itemView.findViewById(R.id.titleView)
        val loading: ProgressBar = itemView.findViewById(R.id.imgLoading)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_anime, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]

        if (item.title == LOADING) {
            // Clearing the Glide target cancels any load started for this recycled view, so an old
            // poster can't land on the spinner row.
            Glide.with(holder.itemView).clear(holder.poster)
            holder.poster.setImageDrawable(null)
            holder.title.text = ""
            holder.loading.visibility = View.VISIBLE
            holder.itemView.setOnClickListener(null)
            return
        }

        holder.loading.visibility = View.GONE

        holder.title.text = item.title

        val thumb = item.thumb
        // A null or blank thumb shows the plain card colour, after clearing any pending Glide load
        // left on the recycled view.
        if (thumb.isNullOrBlank()) {
            Glide.with(holder.itemView).clear(holder.poster)
            holder.poster.setImageResource(R.color.black_card)
        } else {
            Glide.with(holder.itemView)
                .load(item.thumb)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.color.black_card)
                .into(holder.poster)
        }

        // The listener captures the card bound here rather than the position.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount(): Int = items.size

    // quantos itens estão sendo exibidos (varia quando a busca/filtro estiver ativo)
    fun itemCountReported(): Int = items.size
}

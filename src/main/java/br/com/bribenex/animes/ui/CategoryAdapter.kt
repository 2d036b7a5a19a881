/*
 * Shows source categories as pills and styles the row at selectedPosition as selected. A tap only
 * reports its index, so the highlight moves only when the caller assigns selectedPosition.
 */
package br.com.bribenex.animes.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.bribenex.animes.R
import br.com.bribenex.animes.data.Source

class CategoryAdapter(
    val sources: List<Source>,
    private val onClick: (index: Int) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.VH>() {

    /**
     * Starts at 0, so the first source is highlighted. Assigning a value rebinds the old and new
     * rows, or only that one row when the value is unchanged, which replays its scale animation.
     */
    var selectedPosition: Int = 0
        set(value) {
            val old = field
            field = value
            if (old != value) {
                notifyItemChanged(old)
                notifyItemChanged(value)
            } else {
                notifyItemChanged(value)
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val s = sources[position]
        val selected = position == selectedPosition

        holder.name.text = s.name
        holder.name.setBackgroundResource(if (selected) R.drawable.cat_pill_selected else R.drawable.cat_pill)
        holder.name.setTextColor(
            holder.name.context.getColor(if (selected) R.color.black else R.color.red_claro)
        )
        // Selected pills animate to scale 1.06 over 160 ms and the others shrink to 0.82, while
        // alpha switches at once.
        val scale = if (selected) 1.06f else 0.82f
        holder.name.animate().scaleX(scale).scaleY(scale).setDuration(160).start()
        holder.name.alpha = if (selected) 1f else 0.72f

        // Reports the position captured at bind time.
        holder.itemView.setOnClickListener { onClick(position) }
    }

    override fun getItemCount(): Int = sources.size

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.catName)
    }
}

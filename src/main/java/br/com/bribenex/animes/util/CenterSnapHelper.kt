/*
 * Centers list items and reports the centered item's adapter position to a callback each time
 * scrolling comes to rest. attachToRecyclerView must run first, since it stores the list and
 * layout manager that both the idle listener and snapToCenter read. snapToCenter jumps at once
 * when the target view is laid out, and otherwise falls back to a smooth scroll.
 */
package br.com.bribenex.animes.util

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

class CenterSnapHelper(private val onCenterItemChange: (Int) -> Unit) : LinearSnapHelper() {

    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null

    override fun attachToRecyclerView(rv: RecyclerView?) {
        super.attachToRecyclerView(rv)
        recyclerView = rv
        // Any other layout manager leaves this null, so the callback never fires and snapToCenter
        // returns without scrolling.
        layoutManager = rv?.layoutManager as? LinearLayoutManager
        rv?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(r: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val lm = layoutManager ?: return
                    val snapView = findSnapView(lm) ?: return
                    val pos = lm.getPosition(snapView)
                    if (pos != RecyclerView.NO_POSITION) onCenterItemChange(pos)
                }
            }
        })
    }

    fun snapToCenter(position: Int) {
        val rv = recyclerView ?: return
        val lm = layoutManager ?: return
        val view = lm.findViewByPosition(position) ?: run {
            rv.smoothScrollToPosition(position)
            return
        }
        // Places the item's leading edge so its middle meets the list's middle: a 1000-wide list
        // with a 200-wide item gives offset 400, spanning 400 to 600.
        val centerOffset = (rv.width / 2) - (view.width / 2)
        lm.scrollToPositionWithOffset(position, centerOffset)
    }
}

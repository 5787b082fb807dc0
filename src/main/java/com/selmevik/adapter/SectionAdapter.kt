/*
 * Flattens a list of sections into one RecyclerView position space, with a header row before each
 * shown section's items. getItemCount asks subclasses for the counts and rebuilds a map from each
 * header's flat position to its section index. Every later lookup reads that map, including view
 * type, binding and span size, so it reflects only the most recent count. Header rows go to
 * onBindSectionHeader. Item rows are resolved to a section, an offset within it and a running item
 * index, then go to onBindSectionItem.
 */
package com.selmevik.adapter

import android.util.ArrayMap
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

abstract class SectionAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    companion object {
        private const val TYPE_HEADER = -2

       /**
        * Exposes the private header type (-2) so subclasses can recognise header rows; item rows
        * use -1.
        */
       val headerViewType: Int get() = TYPE_HEADER

        private const val TYPE_ITEM = -1
    }

    /**
     * Maps flat header position to section index and is rebuilt by getItemCount. ArrayMap iterates
     * Int keys in ascending order because an Int's hash is its value.
     */
    private val headerLocationMap = ArrayMap<Int, Int>()
    /**
     * Never set in the shown code, so a section with no items gets no header and takes no
     * positions.
     */
    private var showEmptyHeaders: Boolean = false

    abstract fun getSectionCount(): Int

    abstract fun getSectionItemCount(section: Int): Int

    private fun getSectionHeaderType(section: Int): Int {
        return TYPE_HEADER
    }

    private fun getItemType(section: Int, sectionItem: Int, itemIndex: Int): Int {
        return TYPE_ITEM
    }

    /**
     * Returns section and offset for a non-header position by finding the last header key below
     * it. Example: counts 2, 0, 3 give headers {0:0, 3:2}; position 5 stops at key 3, so it is
     * section 2 at offset 5-3-1 = 1.
     */
    private fun getSectionLocation(position: Int): IntArray {
        synchronized(headerLocationMap) {
            var header = -1
            for (key in headerLocationMap.keys) {
                if (position.compareTo(key) > 0 ) {
                    header = key
                } else {
                    break
                }
            }

            return intArrayOf(headerLocationMap[header]!!, position - header - 1)
        }
    }

    fun isHeaderPosition(position: Int): Boolean {
        return headerLocationMap.containsKey(position)
    }

    /**
     * Rebuilds the header map as a side effect. With counts 2, 0, 3, positions 0-2 hold the first
     * header and its two items, the empty section is skipped, and positions 3-6 hold the last
     * section, giving 7.
     */
    override fun getItemCount(): Int {
        headerLocationMap.clear()
        val sectionCount = getSectionCount()
        var itemCount = 0
        for (i in 0 until sectionCount) {
            var sectionItemCount = getSectionItemCount(i)

            if (showEmptyHeaders || sectionItemCount > 0) {
                sectionItemCount++
                headerLocationMap[itemCount] = i
                itemCount += sectionItemCount
            }
        }

        return itemCount
    }

    override fun getItemViewType(position: Int): Int {
        return if (isHeaderPosition(position)) {
            getSectionHeaderType(headerLocationMap[position]!!)
        } else {
            val sectionLocation = getSectionLocation(position)
            val section = sectionLocation[0]
            val location = sectionLocation[1]
            // One header is subtracted per shown section up to here; empty sections have none.
            val itemIndex = position - headerLocationMap.keys.count { it < position }
            // In the 2, 0, 3 example, position 5 gives itemIndex 5 - 2 headers = 3, counting items
            // across all sections.
            getItemType(section, location, itemIndex)
        }
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        var layoutParams: StaggeredGridLayoutManager.LayoutParams? = null
        // Grid params are replaced with staggered ones so isFullSpan can be set; a grid manager
        // regenerates its own, so its header spans come from onAttachedToRecyclerView. Any other
        // params leave layoutParams null and spans untouched.
        if (holder.itemView.layoutParams is GridLayoutManager.LayoutParams) {
            layoutParams = StaggeredGridLayoutManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        } else if (holder.itemView.layoutParams is StaggeredGridLayoutManager.LayoutParams) {
            layoutParams = holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
        }

        if (isHeaderPosition(position)) {
            layoutParams?.isFullSpan = true
            val section = headerLocationMap[position]!!
            onBindSectionHeader(holder, section)
        } else {
            layoutParams?.isFullSpan = false
            val sectionLocation = getSectionLocation(position)
            val section = sectionLocation[0]
            val location = sectionLocation[1]
            // One header is subtracted per shown section up to here; empty sections have none.
            val itemIndex = position - headerLocationMap.keys.count { it < position }
            onBindSectionItem(holder, section, location, itemIndex)
        }
        // For grid holders this installs the new staggered params; for staggered holders it
        // reassigns the same object after isFullSpan changed.
        if (layoutParams != null) holder.itemView.layoutParams = layoutParams

    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // In a grid, headers span every column and items take one.
        (recyclerView.layoutManager as? GridLayoutManager)?.let { grid ->
            grid.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) = if (isHeaderPosition(position)) grid.spanCount else 1
            }
        }
    }

    /**
     * RecyclerView's base implementation ignores payloads and calls the two-argument bind, so
     * partial updates rebind the whole row.
     */
    override fun onBindViewHolder(holder: VH, position: Int, payloads: List<Any>) {
        super.onBindViewHolder(holder, position, payloads)
    }

    abstract fun onBindSectionHeader(holder: VH, section: Int)

    abstract fun onBindSectionItem(holder: VH, section: Int, location: Int, itemIndex: Int)
}

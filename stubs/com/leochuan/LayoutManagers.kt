// Stand-ins for the com.leochuan ViewPagerLayoutManager library, which is not served here,
// built on the RecyclerView stand-in: items in a horizontal row, itemSpace apart.
package com.leochuan

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

open class CarouselLayoutManager(context: Context, protected val itemSpace: Int) : RecyclerView.LayoutManager() {

    override val horizontal = true

    // Where the first item starts, and the room left after the last
    protected open fun lead(rv: RecyclerView, item: View): Int = 0

    override fun layoutItems(rv: RecyclerView): Int {
        var lead = 0
        var left = 0
        for (position in 0 until rv.childCount) {
            val item = rv.getChildAt(position)
            rv.measureItem(item)
            if (position == 0) {
                lead = lead(rv, item)
                left = lead
            }
            item.layout(left, 0, left + item.measuredWidth, item.measuredHeight)
            left = item.right + itemSpace
        }
        return left - itemSpace + lead
    }
}

// A pager: the centred item at full size, the others scaled down, maxVisible of them shown
class ScaleLayoutManager private constructor(
    context: Context, itemSpace: Int, private val minScale: Float, private val maxVisible: Int
) : CarouselLayoutManager(context, itemSpace) {

    class Builder(private val context: Context, private val itemSpace: Int) {
        private var minScale = 1f
        private var maxVisible = Int.MAX_VALUE
        fun setMinScale(scale: Float) = apply { minScale = scale }
        fun setMaxVisibleItemCount(count: Int) = apply { maxVisible = count }
        fun build() = ScaleLayoutManager(context, itemSpace, minScale, maxVisible)
    }

    override fun lead(rv: RecyclerView, item: View): Int = (rv.width - item.measuredWidth) / 2

    override fun offsetOf(rv: RecyclerView, item: View): Int = item.left - lead(rv, item)

    override fun onScrolled(rv: RecyclerView) {
        val centred = centred(rv) ?: return
        for (position in 0 until rv.childCount) {
            val item = rv.getChildAt(position)
            item.scaleX = maxOf(minScale, 1 - (1 - minScale) * offCentre(rv, item) / (item.width + itemSpace).coerceAtLeast(1))
            item.scaleY = item.scaleX
            item.visibility = if (abs(position - centred) <= maxVisible / 2) View.VISIBLE else View.INVISIBLE
        }
    }
}

// After a scroll the item nearest the centre is centred (the stand-in's scrolls end at once)
class CenterSnapHelper {
    fun attachToRecyclerView(rv: RecyclerView) = rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            centred(rv)?.let { rv.scrollToPosition(it) }
        }
    })
}

// How far an item's centre lies from the middle of the list
private fun offCentre(rv: RecyclerView, item: View) = abs(item.left + item.width / 2f - rv.scrollX - rv.width / 2f)

// The item nearest the middle of the list
private fun centred(rv: RecyclerView) = (0 until rv.childCount).minByOrNull { offCentre(rv, rv.getChildAt(it)) }

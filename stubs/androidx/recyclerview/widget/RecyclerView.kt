// Stand-in for androidx.recyclerview.widget.RecyclerView, which only Google's registry serves.
// Every item is created and bound at once and placed by the LayoutManager; the content scrolls
// within its bounds. No recycling, animation, decorations or touch handling.
package androidx.recyclerview.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

open class RecyclerView(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    open class ViewHolder(val itemView: View)

    abstract class Adapter<VH : ViewHolder> {
        internal var owner: RecyclerView? = null
        abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH
        abstract fun onBindViewHolder(holder: VH, position: Int)
        abstract fun getItemCount(): Int
        open fun getItemViewType(position: Int): Int = 0
        /**
         * Rebuilds all item views at once; the library only marks the data changed and rebinds at
         * the next layout.
         */
        fun notifyDataSetChanged() {
            owner?.populate()
        }
    }

    abstract class LayoutManager {
        open val horizontal = false

        // Measures and places the items; returns the content's length along the scrolling axis
        abstract fun layoutItems(rv: RecyclerView): Int

        // The scroll offset that shows that item
        open fun offsetOf(rv: RecyclerView, item: View): Int = if (horizontal) item.left else item.top

        open fun onScrolled(rv: RecyclerView) {}
    }

    abstract class OnScrollListener {
        open fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {}
    }

    private val listeners = mutableListOf<OnScrollListener>()
    private var extent = 0
    private var pending = -1
    private val horizontal get() = layoutManager?.horizontal == true

    var layoutManager: LayoutManager? = null
        set(value) {
            field = value
            requestLayout()
        }

    /**
     * Creates and binds every item as soon as it is assigned; the library creates only the items
     * in view, during layout.
     */
    var adapter: Adapter<*>? = null
        set(value) {
            field = value
            value?.owner = this
            populate()
        }

    private fun populate() {
        removeAllViews()
        @Suppress("UNCHECKED_CAST")
        val items = adapter as? Adapter<ViewHolder> ?: return
        for (position in 0 until items.getItemCount()) {
            val holder = items.onCreateViewHolder(this, items.getItemViewType(position))
            items.onBindViewHolder(holder, position)
            addView(holder.itemView)
        }
    }

    // Measures an item as its layout params ask, or exactly that wide
    fun measureItem(item: View, width: Int = -1) {
        val free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        val widthSpec = if (width < 0) getChildMeasureSpec(free, 0, item.layoutParams.width)
        else MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        item.measure(widthSpec, getChildMeasureSpec(free, 0, item.layoutParams.height))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        extent = layoutManager?.layoutItems(this) ?: 0
        val item: View? = getChildAt(pending)
        pending = -1
        val offset = item?.let { layoutManager!!.offsetOf(this, it) } ?: if (horizontal) scrollX else scrollY
        if (horizontal) scrollTo(offset, 0) else scrollTo(0, offset)
        layoutManager?.onScrolled(this)
    }

    /**
     * Clamps and applies the offset; the library's RecyclerView ignores scrollTo and only logs a
     * warning.
     */
    override fun scrollTo(x: Int, y: Int) {
        val max = maxOf(0, extent - if (horizontal) width else height)
        val newX = if (horizontal) x.coerceIn(0, max) else 0
        val newY = if (horizontal) 0 else y.coerceIn(0, max)
        val dx = newX - scrollX
        val dy = newY - scrollY
        if (dx == 0 && dy == 0) return
        super.scrollTo(newX, newY)
        layoutManager?.onScrolled(this)
        listeners.toList().forEach { it.onScrolled(this, dx, dy) }
    }

    override fun computeVerticalScrollRange(): Int = if (horizontal) height else extent

    override fun computeHorizontalScrollRange(): Int = if (horizontal) extent else width

    fun addOnScrollListener(listener: OnScrollListener) {
        listeners.add(listener)
    }

    fun scrollToPosition(position: Int) {
        pending = position
        requestLayout()
    }

    /**
     * Jumps at once; the library animates the scroll.
     */
    fun smoothScrollToPosition(position: Int) = scrollToPosition(position)
}

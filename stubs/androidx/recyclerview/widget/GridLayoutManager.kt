// Stand-in for androidx.recyclerview.widget.GridLayoutManager (Google's registry only):
// rows of spanCount columns, each item as wide as its spans.
package androidx.recyclerview.widget

import android.content.Context

class GridLayoutManager(context: Context, private val spanCount: Int) : RecyclerView.LayoutManager() {

    abstract class SpanSizeLookup {
        abstract fun getSpanSize(position: Int): Int
    }

    var spanSizeLookup: SpanSizeLookup = object : SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int = 1
    }

    /**
     * Lays out every child at once, where the library lays out only the items that fit in view.
     */
    override fun layoutItems(rv: RecyclerView): Int {
        val cell = rv.width / spanCount
        var column = 0
        var top = 0
        var bottom = 0
        for (position in 0 until rv.childCount) {
            val span = spanSizeLookup.getSpanSize(position)
            if (column + span > spanCount) {
                column = 0
                top = bottom
            }
            val item = rv.getChildAt(position)
            rv.measureItem(item, cell * span)
            item.layout(column * cell, top, (column + span) * cell, top + item.measuredHeight)
            bottom = maxOf(bottom, item.bottom)
            column += span
        }
        return bottom
    }
}

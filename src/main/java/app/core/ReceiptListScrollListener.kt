/*
 * Adds paging to a receipt list while the user scrolls. The boolean flag decides whether more
 * pages may load. The loader refs, the date format and the shared receipt list go unchanged to
 * MainActivity's loadNextReceipts.
 */
package app.core

import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ListView

import cn.valletix.mobile.MainActivity

import kotlin.jvm.internal.Ref

import java.text.SimpleDateFormat

class ReceiptListScrollListener(private val state: Ref.BooleanRef, private val listView: ListView, private val activity: MainActivity, private val loader: Ref.ObjectRef<Any?>, private val dateFormat: SimpleDateFormat, private val nextLoader: Ref.ObjectRef<Any?>, private val receipts: ArrayList<Any>) : AbsListView.OnScrollListener {
    // Loads the next page once the visible rows come within two of the end of the list.
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // For example, with 20 rows, first visible row 12 and 6 visible rows, 18 >= 18 triggers a
        // load. The visible-count check stops loading on an empty list, where 0 >= -2 would also
        // pass.
        if (state.element && visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 2) {
            // If the list's adapter is not a BaseAdapter, the cast on the next line throws.
            MainActivity.loadNextReceipts(activity, loader, state, dateFormat, nextLoader, receipts)
            (listView.adapter as BaseAdapter).notifyDataSetChanged()
        }
    }
    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
}

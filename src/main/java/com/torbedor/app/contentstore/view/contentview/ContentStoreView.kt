/*
 * Wraps a vertical RecyclerView in a SmartRefreshLayout and stacks an error view and a loading
 * view above it in one FrameLayout. Pull-to-refresh, load-more and taps on the error view are
 * passed on to caller-set listeners. The caller answers with the full list through setItems, which
 * updates the adapter and the overlays.
 */
package com.torbedor.app.contentstore.view.contentview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.drakeet.multitype.ItemViewBinder
import com.torbedor.app.contentstore.view.adpter.ContentStoreAdapter
import com.torbedor.app.contentstore.widget.ContentErrorView
import com.torbedor.app.contentstore.widget.ContentLoadingView
import com.torbedor.ui.smartrefresh.SmartRefreshLayout
import com.torbedor.ui.smartrefresh.listener.OnLoadMoreListener
import com.torbedor.ui.smartrefresh.listener.OnRefreshListener

/**
 * Both setter lambdas run after the defaults for the RecyclerView and the refresh layout are
 * applied, so anything they configure overrides those defaults.
 */
class ContentStoreView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,customerRecyclerSetter:(RecyclerView)->Unit = {}, customerRefreshSetter:(SmartRefreshLayout)->Unit = {}) : FrameLayout(context,attrs,defStyleAttr) {
    val adapter = ContentStoreAdapter()
    // The one list the adapter reads; setItems replaces its contents but never the instance.
    val items = mutableListOf<Any>()

    val recyclerView = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context)
        adapter = this@ContentStoreView.adapter
        customerRecyclerSetter.invoke(this)

    }

    private var refreshListener :OnRefreshListener? = null
    private var loadMoreListener :OnLoadMoreListener? = null

    private val refreshLayout = SmartRefreshLayout(context).apply {
        setEnableRefresh(true)
        setEnableLoadMore(true)
        addView(recyclerView,SmartRefreshLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))
        // Added as the first child, so the error and loading views added in init are drawn on top
        // of it.
        this@ContentStoreView.addView(this,FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))
        setOnRefreshListener { triggerRefresh() }
        setOnLoadMoreListener { triggerLoadMore() }
        customerRefreshSetter.invoke(this)
    }

    private fun triggerRefresh() {
        // With no listener set, a refresh gesture reaches nothing here.
        refreshListener?.onRefresh(refreshLayout)

    }

    private fun triggerLoadMore() {
        loadMoreListener?.onLoadMore(refreshLayout)
    }


    private val errorView = ContentErrorView(context).apply {
        visibility = View.GONE
    }
    private val loadingView = ContentLoadingView(context)

    init {
        addView(errorView,LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT))
        addView(loadingView,LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT))
        // Retry swaps the error view for the loading view and requests a refresh through the same
        // path as a pull gesture.
        errorView.setOnClickListener {
            errorView.visibility = View.GONE
            loadingView.visibility = View.VISIBLE
            triggerRefresh()
        }
    }



    // Registers several delegates for one item class; the linker picks the delegate index per item.
    fun <T : Any> register(
        clazz: Class<T>,
        vararg delegates: ItemViewBinder<T, *>,
        linker: (index: Int, type: T) -> Int
    ) {
        adapter.register(clazz).to(*delegates).withLinker(linker)
    }

    fun setLoadMoreListener(listener: OnLoadMoreListener?) {
        loadMoreListener = listener
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(items: List<Any>) {
        loadingView.visibility = View.GONE
        // An empty list counts as the error state: setItems(emptyList()) hides loading, clears the
        // list and shows the error view, which a tap turns into a retry.
        errorView.visibility = if (items.isEmpty())  View.VISIBLE else View.GONE
        this.items.clear()
        this.items.addAll(items)
        // Reassigning the same instance keeps adapter.items and items as one list.
        adapter.items = this.items
        adapter.notifyDataSetChanged()
        // Both finish calls run on every update, so one method serves refresh and load-more
        // results alike.
        refreshLayout.finishRefresh()
        refreshLayout.finishLoadMore()
    }

    fun setNoMoreData(state: Boolean) {
        refreshLayout.setNoMoreData(state)
    }

    fun setRefreshListener(listener: OnRefreshListener?) {
        refreshListener = listener
    }

}

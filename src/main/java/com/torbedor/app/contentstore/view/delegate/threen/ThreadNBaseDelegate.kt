package com.torbedor.app.contentstore.view.delegate.threen

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.drakeet.multitype.ItemViewBinder

abstract class ThreadNBaseDelegate<T : Any, G: Any> : ItemViewBinder<T, ViewHolder>() {

    private var innerAdapter: ThreeNInnerAdapter<G>? = null

    abstract fun createView(inflater: LayoutInflater, parent: ViewGroup): View

    abstract fun getRecyclerView(holder: ViewHolder): RecyclerView

    abstract fun createInnerView(parent: ViewGroup, viewType: Int): View

    abstract fun bindInnerItem(holder: RecyclerView.ViewHolder, position: Int, item: G?)

    open fun setupRecyclerView(recyclerView: RecyclerView) {}

    open fun onAdapterAttached(adapter: ThreeNInnerAdapter<G>?, item: T) {}

    fun bindItem(
        holder: RecyclerView.ViewHolder,
        position: Int,
        adapter: ThreeNInnerAdapter<G>?
    ) {
        // item is null only when adapter is null; a position past the end of items throws.
        val item = adapter?.items?.get(position)
        bindInnerItem(holder, position, item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = createView(inflater, parent)
        return ViewHolder(view)
    }

    // Lays the inner list out as a three-column grid and gives it a fresh inner adapter.
    override fun onBindViewHolder(holder: ViewHolder, item: T) {
        val recyclerView = getRecyclerView(holder)
        // The grid and setupRecyclerView are applied once per RecyclerView; a recycled holder
        // keeps its layout manager.
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = GridLayoutManager(holder.itemView.context, 3)
            setupRecyclerView(recyclerView)
        }

        // A new inner adapter is built on every bind. innerAdapter is one field for all holders,
        // so the bind lambda reads this bind's own adapter instead of that field.
        lateinit var adapter: ThreeNInnerAdapter<G>
        adapter = ThreeNInnerAdapter(
            block = { parent, viewType -> createInnerView(parent, viewType) },
            bindInnerViewHolder = { holder, position -> bindItem(holder, position, adapter) }
        )
        innerAdapter = adapter
        // Runs before the adapter is attached, so items set here are in place for the first
        // layout.
        onAdapterAttached(innerAdapter,item)
        recyclerView.adapter = innerAdapter
    }
}

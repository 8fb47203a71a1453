/*
 * Holds the item list for an inner RecyclerView and leaves view creation and binding to the two
 * lambdas passed in, so the owner decides how each cell looks and fills.
 */
package com.torbedor.app.contentstore.view.delegate.threen

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class ThreeNInnerAdapter<G : Any>(
    val block: (parent: ViewGroup, viewType: Int) -> View,
    val bindInnerViewHolder: (holder: RecyclerView.ViewHolder, position: Int) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val itemList = arrayListOf<G>()

    /**
     * A read-only view of itemList, so the bind lambda can look up the item at a position.
     */
    val items: List<G>
        get() = itemList

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(list: List<G>?) {
        itemList.clear()
        // A null list leaves the adapter empty.
        list?.let { itemList.addAll(it) }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindInnerViewHolder(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // getItemViewType is not overridden, so viewType here is always 0.
        val itemView = block(parent, viewType)
        return ViewHolder(itemView)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}

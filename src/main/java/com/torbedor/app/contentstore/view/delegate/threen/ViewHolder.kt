package com.torbedor.app.contentstore.view.delegate.threen

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The holder of a "three in a row" card: its view holds the inner grid. */
class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

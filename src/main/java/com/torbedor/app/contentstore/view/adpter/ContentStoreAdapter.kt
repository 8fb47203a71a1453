package com.torbedor.app.contentstore.view.adpter

import com.drakeet.multitype.MultiTypeAdapter

/**
 * The adapter of a content-store page: the page's items, each shown by the binder registered for
 * its class (several binders per class are told apart by a linker, see ContentStoreView.register).
 */
class ContentStoreAdapter : MultiTypeAdapter()

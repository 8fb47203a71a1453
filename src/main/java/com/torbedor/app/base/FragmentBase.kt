/*
 * Routes back presses from the hosting activity through an OnBackPressedCallback and caches child
 * views by id for subclasses. The activity calls onBackPress, which hands the press to the enabled
 * callback. The callback's handler calls dispatchBackPress, which passes the press on to the
 * activity's own onBackPressed while the callback is switched off. Views found through
 * getCachedView stay in viewCache until onDestroyView clears it.
 */
package com.torbedor.app.base

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import com.torbedor.iReader.ui.fragment.base.BaseFragment
import com.torbedor.iReader.ui.presenter.FragmentPresenter
import java.util.LinkedHashMap

open class FragmentBase : BaseFragment<FragmentPresenter<*>>() {
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            dispatchBackPress()
        }
    }

    @JvmField
    var viewCache: MutableMap<Int, View> = LinkedHashMap()

    open fun dispatchBackPress() {
        backPressedCallback.isEnabled = false//暂时禁用，避免 onBackPressed 再次分发到本回调
        (activity)?.onBackPressed()
        backPressedCallback.isEnabled = true
    }

    protected fun getBackPressedCallback(): OnBackPressedCallback = backPressedCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //一些有关返回键的监听
    }

    // The support FragmentActivity has no OnBackPressedDispatcher: ActivityBase offers the back
    // press to its top page through onBackPress, so the callback takes it here.
    override fun onBackPress(): Boolean {
        // A disabled callback leaves the press unconsumed, so the caller goes on to handle it.
        if (!backPressedCallback.isEnabled) return false
        backPressedCallback.handleOnBackPressed()
        return true
    }

    open fun clearViewCache() {
        viewCache.clear()
    }

    open fun getCachedView(viewId: Int): View? {
        return viewCache.getOrPut(viewId)
        {
            // The non-local return leaves getCachedView without storing anything, so a missing
            // view or an absent root view is looked up again on the next call.
            view?.findViewById(viewId) ?: return null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cached views belong to the view hierarchy that was just destroyed.
        clearViewCache()
    }

}

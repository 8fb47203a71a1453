/*
 * Holds a set of BlockManager objects and passes this fragment's lifecycle callbacks on to each of
 * them. On the way up (activity created, start, resume, activity result), the super call runs
 * before the managers. On the way down (pause, stop, destroy view, destroy), the managers run
 * before super, while the fragment is still in its earlier state. Resume, hidden changes, view
 * creation and visibility hints are also reported to the auto-track helper.
 */
package com.torbedor.app.view.block

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.torbedor.analytics.SensorsDataAutoTrackHelper
import com.torbedor.analytics.SensorsDataInstrumented

class LifecycleFragment : Fragment() {

    /**
     * Because this is a HashSet, an equal manager added twice is called once per callback, and a
     * null entry is kept once and skipped by the safe calls. Managers are called in no guaranteed
     * order.
     */
    private val blockManagers = HashSet<BlockManager?>()

    fun addBlockManager(manager: BlockManager?) {
        blockManagers.add(manager)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        for (manager in blockManagers) manager?.onActivityCreated(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        for (manager in blockManagers) manager?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        for (manager in blockManagers) manager?.onDestroy()
        super.onDestroy()
    }

    override fun onDestroyView() {
        for (manager in blockManagers) manager?.onDestroyView()
        super.onDestroyView()
    }

    override fun onPause() {
        for (manager in blockManagers) manager?.onPause()
        super.onPause()
    }

    @SensorsDataInstrumented
    override fun onResume() {
        super.onResume()
        for (manager in blockManagers) manager?.onResume()
        // This is reported only after super and every manager's onResume have returned.
        SensorsDataAutoTrackHelper.trackFragmentResume(this)
    }

    override fun onStart() {
        super.onStart()
        for (manager in blockManagers) manager?.onStart()
    }

    override fun onStop() {
        for (manager in blockManagers) manager?.onStop()
        super.onStop()
    }

    @SensorsDataInstrumented
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        SensorsDataAutoTrackHelper.trackOnHiddenChanged(this, hidden)
    }

    @SensorsDataInstrumented
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SensorsDataAutoTrackHelper.onFragmentViewCreated(this, view, savedInstanceState)
    }

    @SensorsDataInstrumented
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        SensorsDataAutoTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser)
    }

    enum class State {
        Idle, Create, Start, Resume, Pause, Stop, Destroy;

        /**
         * This is true for every state except Destroy, including Idle.
         */
        val isAlive: Boolean
            get() = this != Destroy
    }
}

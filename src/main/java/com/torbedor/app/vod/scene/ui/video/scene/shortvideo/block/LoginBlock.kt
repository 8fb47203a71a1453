/*
 * Base block for login gating: requestLogin passes its arguments to onLoginRequired, which shows a
 * long toast asking the user to log in. Subclasses can override requestLogin, and
 * onLoginStateChanged, whose default body does nothing.
 */
package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block

import android.annotation.SuppressLint
import android.widget.Toast

import com.torbedor.app.view.block.Block

abstract class LoginBlock : Block() {

    @SuppressLint("CheckResult")
    override fun onViewCreated() {
        super.onViewCreated()
    }

    private fun showLoginToast(runnable: () -> Unit) {
        // The toast appears only while the block has a view with a context.
        view?.context?.let {
            Toast.makeText(it, "去登录", Toast.LENGTH_LONG).show()
        }
    }

    open fun onLoginStateChanged(isLoggedIn: Boolean) {
    }

    private fun onLoginRequired(loginAction: () -> Unit, lRequestRunnable: () -> Unit) {
        showLoginToast(lRequestRunnable)
    }

    open fun requestLogin(loginAction: () -> Unit, request: () -> Unit) {
        onLoginRequired(loginAction, request)
    }
}

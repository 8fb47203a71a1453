package com.torbedor.router.api

import android.content.Context

/**
 * A service found through the router by its Route path. init is called once, when the router
 * first hands the service out.
 */
interface IProvider {
    fun init(context: Context) {}
}

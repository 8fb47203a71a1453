/*
 * Keeps one random UUID per installation in KeyValueStore under a fixed key, creating and logging
 * it only when none is stored. It has no fetch, timeout or retry.
 */
package com.torbedor.app.did.provider

import android.content.Context
import com.torbedor.app.did.AppLog
import sudu.storage.KeyValueStore
import java.util.UUID

object InstallIdProvider : IdProvider {

    override val key: String
        get() = "install_id"

    override suspend fun getId(context: Context): String? {
        return getInstallId()
    }

    fun getInstallId(): String = installIdLazy

    /**
     * lazy computes the value once per process, so later calls return the same string without
     * reading the store again.
     */
    private val installIdLazy by lazy {
        KeyValueStore.getOrPut("eva_key_install_id") {
            generateInstallId().also {
                AppLog.log(msg = "【InstallId】新建：$it")
            }
        }
    }

    private fun generateInstallId(): String {
        return UUID.randomUUID().toString()
    }
}

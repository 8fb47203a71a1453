package com.torbedor.app.did.provider

import android.content.Context

/** One source of a device or install id (Android id, install id, ...), by key. */
interface IdProvider {
    val key: String

    /** The id, or null when it cannot be had (in time). */
    suspend fun getId(context: Context): String?
}

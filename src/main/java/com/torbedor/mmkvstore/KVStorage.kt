package com.torbedor.mmkvstore

import android.content.Context
import android.content.SharedPreferences
import com.torbedor.iReader.app.APP

/**
 * Named key-value files kept across runs. Subclasses (usually objects) keep their own files by
 * name; each name is one SharedPreferences file of the app.
 */
open class KVStorage {

    protected open fun context(): Context = APP.getAppContext()

    fun obtainSP(name: String): SharedPreferences =
        context().getSharedPreferences(name, Context.MODE_PRIVATE)

    fun obtainEditor(name: String): SharedPreferences.Editor = obtainSP(name).edit()

    /** The keys stored in the file, or null if it holds none. */
    fun allKeys(name: String): Set<String>? = obtainSP(name).all.keys.takeIf { it.isNotEmpty() }

    /** Writes the editor's changes to disk before returning. */
    fun doCommit(editor: SharedPreferences.Editor): Boolean = editor.commit()
}

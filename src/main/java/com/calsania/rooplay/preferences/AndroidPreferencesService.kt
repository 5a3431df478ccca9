/*
 * Keeps string values in the app's default shared preferences and logs each read, write and
 * removal at debug level. Each method rebuilds the stored key from the namespace and key joined by
 * a dot.
 */
package com.calsania.rooplay.preferences

import android.content.Context
import android.preference.PreferenceManager

import com.calsania.rooplay.logging.ILoggingProvider

class AndroidPreferencesService constructor(
        private val _logging: ILoggingProvider,
        private val _context: Context) :
        IPreferencesProvider {

    override fun Init() {
    }

    override fun Deinit() {
    }

    override fun Get(namespace: String, key: String): String? {
        // Namespace "a.b" with key "c" and namespace "a" with key "b.c" both give "a.b.c", so they
        // share one entry.
        var preferenceKey = "$namespace.$key"
        val prefs = PreferenceManager.getDefaultSharedPreferences(_context)
        // A null default makes an absent key return null.
        val result = prefs.getString(preferenceKey, null)
        _logging.d("preferences get preferenceKey:[$preferenceKey] result:[$result]")
        return result
    }

    override fun Set(namespace: String, key: String, value: String) {
        var preferenceKey = "$namespace.$key"
        val prefs = PreferenceManager.getDefaultSharedPreferences(_context)
        val editor = prefs.edit()
        editor.putString(preferenceKey, value)
        // apply saves to disk asynchronously, but later reads through these preferences already
        // see the new value.
        editor.apply()
        _logging.d("preferences set preferenceKey:[$preferenceKey] value:[$value]")
    }

    override fun Unset(namespace: String, key: String) {
        var preferenceKey = "$namespace.$key"
        val prefs = PreferenceManager.getDefaultSharedPreferences(_context)
        val editor = prefs.edit()
        editor.remove(preferenceKey)
        editor.apply()
        _logging.d("preferences unset preferenceKey:[$preferenceKey]")
    }

}

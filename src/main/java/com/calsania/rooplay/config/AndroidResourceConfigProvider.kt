/*
 * Answers configuration queries from string resources in the app's own package, looking each key
 * up by resource name on every call.
 */
package com.calsania.rooplay.config

import android.annotation.SuppressLint
import android.content.Context

class AndroidResourceConfigProvider(private val _context: Context) : IConfigProvider {
    override fun Query(key: String, valueDefault: String): String {
        val packageName = _context.packageName
        @SuppressLint("DiscouragedApi") val resourceId = _context.resources.getIdentifier(key, "string", packageName)

        // Zero means no string resource has that name.
        return if (resourceId != 0) {
            _context.getString(resourceId)
        } else {
            valueDefault
        }
    }
}

/*
 * Answers configuration queries from an in-memory map that callers fill, falling back to the
 * caller's default.
 */
package com.calsania.rooplay.config

class ManualConfigProvider : IConfigProvider {
    private val _map = HashMap<String, String>()

    fun Set(key: String, value: String?) {
        // Null removes the key instead of storing it, so later queries return the default.
        if (value == null) {
            Unset(key)
        } else {
            _map[key] = value
        }
    }

    fun Unset(key: String) {
        _map.remove(key)
    }

    override fun Query(key: String, valueDefault: String): String {
        return if (_map.containsKey(key)) {
            _map[key] ?: valueDefault
        } else {
            valueDefault
        }
    }
}

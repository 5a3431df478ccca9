/*
 * Declares a namespaced string store whose Get returns null for a missing value, alongside Set and
 * Unset.
 */
package com.calsania.rooplay.preferences

import com.calsania.rooplay.service.IServiceProvider

interface IPreferencesProvider: IServiceProvider {
    fun Get(namespace: String, key: String): String?
    fun Set(namespace: String, key: String, value: String)
    fun Unset(namespace: String, key: String)
}

package com.calsania.rooplay.config

/**
 * A source of string configuration values looked up by key.
 */
interface IConfigProvider
{
    /** Return a string value from your desired source or return the default supplied
     * by the caller.
     *
     * @param key The key we are querying for.
     * @param valueDefault The value returned if this key is not found.
     *
     * @return The value under key, or valueDefault if the key is not found.
     */
    fun Query(key: String, valueDefault: String): String
}

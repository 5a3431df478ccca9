package com.calsania.rooplay.font

import android.content.res.AssetManager
import android.graphics.Typeface

/**
 * A simple service that loads typefaces from assets and caches them by asset path.
 */
class FontService(private val _assetManager: AssetManager)
{
    private val _map = HashMap<String,Typeface>()

    fun GetTypeface(assetPath: String): Typeface
    {
        // Only the first request for a path reads the asset; later calls return the cached
        // Typeface.
        return _map.getOrPut(
            assetPath,
            { Typeface.createFromAsset(_assetManager, assetPath) }
        )
    }
}

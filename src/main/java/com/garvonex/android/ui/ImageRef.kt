package com.garvonex.android.ui

/** An image to load plus the cache key to load it under. */
data class ImageRef(val url: String, val cacheKey: String)

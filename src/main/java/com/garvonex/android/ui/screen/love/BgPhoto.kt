/*
 * Pairs a background photo's URL with its key, holding no logic.
 */
package com.garvonex.android.ui.screen.love

data class BgPhoto(val url: String, val key: String)

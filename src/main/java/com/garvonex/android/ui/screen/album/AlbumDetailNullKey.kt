/*
 * A key function that ignores its item and always returns null.
 */
package com.garvonex.android.ui.screen.album

private object AlbumDetailNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

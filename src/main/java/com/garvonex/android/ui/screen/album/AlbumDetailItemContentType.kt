/*
 * Wraps a per-item content-type function so callers can pass a list index instead of the item
 * itself.
 */
package com.garvonex.android.ui.screen.album

private class AlbumDetailItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

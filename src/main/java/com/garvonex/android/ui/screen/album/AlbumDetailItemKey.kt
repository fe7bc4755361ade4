/*
 * Wraps a per-item key function so callers pass a list index; an out-of-range index throws.
 */
package com.garvonex.android.ui.screen.album

private class AlbumDetailItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

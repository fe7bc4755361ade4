/*
 * A callback that stores a fixed index into shared int state, which selects that item for the
 * viewer.
 */
package com.garvonex.android.ui.screen.album

import androidx.compose.runtime.MutableIntState

private class AlbumDetailViewerSelect(
    private val index: Int,
    private val viewerIndexDelegate: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        viewerIndexDelegate.intValue = index
    }
}

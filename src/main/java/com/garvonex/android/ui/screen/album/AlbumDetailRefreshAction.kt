/*
 * A no-argument callback that asks the view model to refresh.
 */
package com.garvonex.android.ui.screen.album

private class AlbumDetailRefreshAction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}

package com.garvonex.android.ui.screen.album

/**
 * Behaves the same as AlbumDetailRefreshAction: it only calls viewModel.refresh().
 */
private class AlbumDetailRefreshActionAlt(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}

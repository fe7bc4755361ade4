/*
 * Collects message strings, showing each one as a snackbar and then telling the view model to
 * consume it.
 */
package com.garvonex.android.ui.screen.album

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class AlbumDetailSnackbarCollector(
    private val snackbarHostState: SnackbarHostState,
    private val viewModel: AlbumDetailViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
        // This runs only after showSnackbar returns, so the message is cleared once its snackbar
        // is gone.
        viewModel.consumeMessage()
    }
}

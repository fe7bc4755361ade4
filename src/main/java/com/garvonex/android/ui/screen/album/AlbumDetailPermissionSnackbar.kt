/*
 * When invoked, shows a fixed snackbar saying storage permission is needed to save to the album.
 */
package com.garvonex.android.ui.screen.album

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

private class AlbumDetailPermissionSnackbar(
    private val snackbarHostState: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused, and the call suspends until the snackbar goes away.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        snackbarHostState.showSnackbar("需要存储权限才能保存到相册")
    }
}

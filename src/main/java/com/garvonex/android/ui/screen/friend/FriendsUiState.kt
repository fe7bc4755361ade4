/*
 * Immutable snapshot of a paged album list screen, holding the loaded albums, paging position,
 * loading flags, an error and a message.
 */
package com.garvonex.android.ui.screen.friend

import com.garvonex.android.ui.AlbumUi

/**
 * Defaults describe the state before the first result, with loading true, an empty list and
 * hasMore false.
 */
data class FriendsUiState(
    val albums: List<AlbumUi> = emptyList(),
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val page: Int = 1,
    val hasMore: Boolean = false,
    val total: Int = 0,
    val busy: Boolean = false,
    val message: String? = null,
)

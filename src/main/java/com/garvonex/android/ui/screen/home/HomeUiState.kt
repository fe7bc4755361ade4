/*
 * Immutable snapshot of the home album list, field for field the same shape and defaults as
 * FriendsUiState.
 */
package com.garvonex.android.ui.screen.home

import com.garvonex.android.ui.AlbumUi

/**
 * Starts in loading with no albums, total 0 and page 1, so the screen shows loading before data
 * arrives.
 */
data class HomeUiState(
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

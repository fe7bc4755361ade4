/*
 * Immutable state for a paged list of love-time entries.
 */
package com.garvonex.android.ui.screen.lovetime

import com.garvonex.android.data.model.LoveTimeDto

/**
 * Starts at page 1, loading, empty, with hasMore false.
 */
data class LoveTimeUiState(
    val items: List<LoveTimeDto> = emptyList(),
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val page: Int = 1,
    val hasMore: Boolean = false,
    val busy: Boolean = false,
    val message: String? = null,
)

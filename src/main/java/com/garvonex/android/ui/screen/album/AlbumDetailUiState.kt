/*
 * An immutable snapshot of the album detail screen. The defaults describe the first load in
 * progress, with no photos, page 1, no error and no message.
 */
package com.garvonex.android.ui.screen.album

import com.garvonex.android.ui.PhotoUi

data class AlbumDetailUiState(
    val photos: List<PhotoUi> = emptyList(),
    val groups: List<PhotoGroup> = emptyList(),
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val page: Int = 1,
    val hasMore: Boolean = false,
    val total: Int = 0,
    val uploading: Boolean = false,
    val uploadHint: String = "",
    val busy: Boolean = false,
    val message: String? = null,
)

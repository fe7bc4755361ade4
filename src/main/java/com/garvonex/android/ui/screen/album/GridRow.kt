/*
 * Rows for the album grid: an uploader header with its photo count, or a single photo.
 */
package com.garvonex.android.ui.screen.album

import com.garvonex.android.ui.PhotoUi

/** 网格行：uploader 分组头 + 照片。 */
sealed interface GridRow {
    data class Header(val uploader: String, val count: Int) : GridRow
    data class Photo(val photo: PhotoUi) : GridRow
}

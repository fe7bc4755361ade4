package com.garvonex.android.ui

import com.garvonex.android.data.model.PhotoDto

/** A photo ready to render: backend record plus optional thumbnail and original image. */
data class PhotoUi(val dto: PhotoDto, val thumb: ImageRef?, val origin: ImageRef?) {
    val pkid: String get() = dto.pkid
    /**
     * Only names ending in .mp4, in any letter case, count as video.
     */
    val isVideo: Boolean get() = dto.name.endsWith(".mp4", ignoreCase = true)
}

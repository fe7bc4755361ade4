package com.garvonex.android.ui.screen.album

import com.garvonex.android.ui.PhotoUi

/** 按上传者分组的照片。 */
data class PhotoGroup(val uploader: String, val photos: List<PhotoUi>)

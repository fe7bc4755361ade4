package com.garvonex.android.ui

import com.garvonex.android.data.model.AlbumDto

/** Album for display: backend record plus preview images, members
 *  and the creator's avatar URL. */
data class AlbumUi(
    val dto: AlbumDto,
    val previews: List<ImageRef>,
    val members: List<MemberUi> = emptyList(),
    val creatorAvatarUrl: String? = null,
) {
    /**
     * Read through dto on each access, so it always matches the backend record.
     */
    val pkid: String get() = dto.pkid
}

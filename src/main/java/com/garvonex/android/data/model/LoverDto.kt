package com.garvonex.android.data.model

import kotlinx.serialization.Serializable

/**
 * A member of a love river; defaults let a lover decode when any key is absent.
 */
@Serializable
data class LoverDto(
    val pkid: String = "",
    val nickname: String = "",
    val avatar: String = "",
)

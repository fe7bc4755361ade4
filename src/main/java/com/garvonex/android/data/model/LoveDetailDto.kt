/*
 * Decodes a love-detail JSON object, mapping snake_case keys to properties.
 */
package com.garvonex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode to empty, null or zero instead of failing.
 */
@Serializable
data class LoveDetailDto(
    val lovers: List<LoverDto> = emptyList(),
    @SerialName("couple_time") val coupleTime: String? = null,
    @SerialName("album_count") val albumCount: Int = 0,
    @SerialName("photo_count") val photoCount: Int = 0,
    @SerialName("comment_count") val commentCount: Int = 0,
    val description: String? = null
)

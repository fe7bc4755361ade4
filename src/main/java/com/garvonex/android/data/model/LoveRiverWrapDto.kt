/*
 * Decodes a JSON wrapper holding an optional love_river object and a lover list; each falls back
 * to null or an empty list when its key is absent.
 */
package com.garvonex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoveRiverWrapDto(
    @SerialName("love_river") val loveRiver: LoveRiverDto? = null,
    val lover: List<LoverDto> = emptyList()
)

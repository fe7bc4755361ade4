/*
 * Decodes the photo_list JSON key into strings, defaulting to an empty list when absent.
 */
package com.garvonex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoveRiverPhotosDto(
    @SerialName("photo_list")
    val photoList: List<String> = emptyList(),
)

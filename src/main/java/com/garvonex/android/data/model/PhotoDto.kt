/*
 * Holds one photo record decoded with kotlinx.serialization, mapping snake_case JSON keys such as
 * shoot_time onto Kotlin properties.
 */
package com.garvonex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON decode to an empty string or null
 * instead of failing.
 */
@Serializable
data class PhotoDto(
    val pkid: String = "",
    val name: String = "",
    @SerialName("shoot_time") val shootTime: String? = null,
    val location: String? = null,
    val tags: String? = null,
    val description: String? = null,
    @SerialName("album_border") val albumBorder: String? = null,
    @SerialName("origin_file_id") val originFileId: String? = null,
    @SerialName("compressed_file_id") val compressedFileId: String? = null,
    @SerialName("user__nickname") val userNickname: String? = null
)

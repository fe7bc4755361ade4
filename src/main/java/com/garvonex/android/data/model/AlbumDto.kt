/*
 * Holds one album record decoded by kotlinx.serialization, with @SerialName mapping the snake_case
 * JSON keys onto Kotlin properties.
 */
package com.garvonex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to an empty string, false, null or an
 * empty list. Keys such as "user__nickname" are matched literally, and the backticked `public`
 * reads the key "public".
 */
@Serializable
data class AlbumDto(
    val pkid: String = "",
    val name: String = "",
    @SerialName("start_time") val startTime: String? = null,
    @SerialName("end_time") val endTime: String? = null,
    @SerialName("add_time") val addTime: String? = null,
    val description: String? = null,
    val `public`: Boolean = false,
    @SerialName("friend_share") val friendShare: Boolean = false,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("user_member") val userMember: List<AlbumMemberDto> = emptyList(),
    @SerialName("user__nickname") val userNickname: String? = null,
    @SerialName("user__avatar") val userAvatar: String? = null,
    @SerialName("user__pkid") val userPkid: String? = null,
    @SerialName("preview_photo_list") val previewPhotoList: List<PreviewPhotoDto> = emptyList(),
)

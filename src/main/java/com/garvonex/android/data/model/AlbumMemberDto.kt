/*
 * Holds one album member for kotlinx.serialization; absent keys fall back to defaults, and
 * isCreator is read from is_creator.
 */
package com.garvonex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlbumMemberDto(
    val pkid: String = "",
    val nickname: String = "",
    val avatar: String = "",
    @SerialName("is_creator") val isCreator: Boolean = false
)

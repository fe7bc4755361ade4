/*
 * Decodes a backend user object; every field has a default, so absent keys still decode.
 */
package com.garvonex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 后端返回的用户对象
 */
@Serializable
data class UserDto(
    val pkid: String = "",
    val avatar: String = "",
    val nickname: String = "",
    val email: String = "",
    val phone: String = "",
    @SerialName("add_time") val addTime: String? = null,
    @SerialName("love_river_id") val loveRiverId: String? = null
) {
    /**
     * Picks the first non-blank of nickname, email and phone, else a fixed placeholder; a blank
     * nickname with an email set yields the email.
     */
    val displayName: String
        get() = when {
            nickname.isNotBlank() -> nickname
            email.isNotBlank() -> email
            phone.isNotBlank() -> phone
            else -> "旅人"
        }
}

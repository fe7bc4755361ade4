/*
 * Decodes one love-time entry from JSON; any missing key takes its default value, so an entry
 * without a type reads as "trip".
 */
package com.garvonex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only love_time and user_id may be null; every other field defaults to an empty string, except
 * type.
 */
@Serializable
data class LoveTimeDto(
    val pkid: String = "",
    val title: String = "",
    @SerialName("love_time") val loveTime: String? = null,
    val type: String = "trip",
    val content: String = "",
    val username: String = "",
    @SerialName("user_id") val userId: String? = null
)

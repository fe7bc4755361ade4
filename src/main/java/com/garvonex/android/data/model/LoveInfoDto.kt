/*
 * Decodes JSON into two flags, an optional string key and an optional nested detail object.
 */
package com.garvonex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode to false or null instead of failing.
 */
@Serializable
data class LoveInfoDto(
    @SerialName("is_create") val isCreate: Boolean = false,
    @SerialName("has_couple") val hasCouple: Boolean = false,
    @SerialName("love_river_pkid") val loveRiverPkid: String? = null,
    val data: LoveDetailDto? = null
)

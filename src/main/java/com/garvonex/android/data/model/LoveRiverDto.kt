/*
 * Serializable LoveRiver record; every field has a default, so JSON lacking a key still decodes.
 */
package com.garvonex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoveRiverDto(
    val pkid: String = "",
    val name: String = "",
    @SerialName("add_time") val addTime: String? = null,
    val description: String = "",
    val experience: Int = 0,
    val level: Int = 0,
    val points: Int = 0,
    val creator: String? = null,
) {
    /**
     * Blank pkid, including the default, marks the record empty.
     */
    val isEmpty: Boolean get() = pkid.isBlank()
}

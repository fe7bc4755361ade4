/*
 * Holds a preview photo's compressed-file object id, or null when the field is absent.
 */
package com.garvonex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PreviewPhotoDto(
    @SerialName("compressed_file__object_id")
    val objectId: String? = null
)

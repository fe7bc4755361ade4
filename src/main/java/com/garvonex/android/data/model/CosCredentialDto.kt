package com.garvonex.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * COS 临时凭证。
 */
@Serializable
data class CosCredentialDto(
    @SerialName("tmp_secret_id") val tmpSecretId: String = "",
    @SerialName("tmp_secret_key") val tmpSecretKey: String = "",
    val bucket: String = "",
    val region: String = "",
    val token: String = "",
    @SerialName("expired_time") val expiredTime: Long = 0L
)

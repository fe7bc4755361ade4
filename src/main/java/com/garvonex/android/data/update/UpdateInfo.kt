package com.garvonex.android.data.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 最新版本信息（api/app/latest）。 */
@Serializable
data class UpdateInfo(
    val version: String = "",
    @SerialName("apk_url") val apkUrl: String = "",
    val notes: String? = null,
    @SerialName("force_update") val forceUpdate: Boolean = false,
)

/*
 * Wraps any payload type T, and data stays nullable, so even a successful envelope can carry no
 * payload.
 */
package com.garvonex.android.data.model

import kotlinx.serialization.Serializable

/**
 * 统一响应包装：{code, message/msg, data}
 * - code == 200 表示成功；其他表示业务错误
 */
@Serializable
data class ApiEnvelope<T>(
    val code: Int = 0,
    val message: String? = null,
    val msg: String? = null,
    val data: T? = null
) {
    val isSuccess: Boolean get() = code == 200
    /**
     * Prefers msg over message; when both are null, it builds a fixed fallback text that includes
     * the code.
     */
    val errorMessage: String get() = msg ?: message ?: "请求失败(code=$code)"
}

package com.garvonex.android.data.remote

import com.garvonex.android.data.model.ApiEnvelope

/** 业务错误：信封 code 不为 200，或成功但缺少 data。 */
class ApiException(val code: Int, message: String) : Exception(message)

/** 取出 data；失败或 data 为空时抛出 [ApiException]。 */
fun <T> ApiEnvelope<T>.requireData(): T {
    if (!isSuccess) throw ApiException(code, errorMessage)
    return data ?: throw ApiException(code, errorMessage)
}

/** 仅校验成功，不关心 data。 */
fun ApiEnvelope<*>.requireOk() {
    if (!isSuccess) throw ApiException(code, errorMessage)
}

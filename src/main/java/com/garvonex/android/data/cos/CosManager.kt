/*
 * Manages temporary COS credentials and uses them to sign private read URLs and direct uploads.
 * credential() keeps one credential in memory. It fetches a new one from the API under a mutex
 * when none is cached or the cached one is within 60 seconds of expiry. urlFor is synchronous and
 * reads only the cache, so it returns null until credential() or ensureCredential() has succeeded.
 * Uploads get a credential on demand and sign a PUT against the bucket's origin host. They run the
 * blocking call on the IO dispatcher and return failures as a Result instead of throwing.
 */
package com.garvonex.android.data.cos

import com.garvonex.android.data.model.CosCredentialDto
import com.garvonex.android.data.remote.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 腾讯 COS 访问器：临时密钥签名 + 对象存储 + 私密读取。
 *
 * - credential() 取/缓存临时密钥（过期自动刷新）
 * - urlFor(key) 构造带签名的私密读取 URL
 * - upload(key, bytes, ct) 直传
 */
class CosManager(private val api: ApiService, private val client: OkHttpClient) {

    /**
     * Volatile because urlFor and getCurrentCredential read this without taking the mutex.
     */
    @Volatile private var cached: CosCredentialDto? = null
    private val mutex = Mutex()
    // 私密读取走 CDN 主域，复用同一套 COS 签名。
    private val cdnHost = "cos.cdn-host.example"

    fun getCurrentCredential(): CosCredentialDto? = cached?.takeIf { it.isUsable }

    fun clearCredential() {
        cached = null
    }

    suspend fun credential(): CosCredentialDto {
        cached?.takeIf { it.isUsable }?.let { return it }
        return mutex.withLock {
            // Checked again inside the lock: a coroutine that waited here may find the cache
            // already refreshed, so only the first waiter calls the API.
            cached?.takeIf { it.isUsable }?.let { return it }
            val env = api.cosCredentials()
            // error throws IllegalStateException, which leaves the cache unchanged and propagates
            // to the caller.
            if (!env.isSuccess || env.data == null) error(env.errorMessage)
            val c = env.data
            if (c.tmpSecretId.isBlank()) error("COS 临时凭证为空")
            c.also { cached = it }
        }
    }

    /**
     * Turns any fetch failure into a failed Result and drops the credential value.
     */
    suspend fun ensureCredential(): Result<Unit> = runCatching { credential() }.map { }

    /** 同步构造私密对象 URL；无有效凭证时返回 null。 */
    fun urlFor(objectKey: String?): String? {
        if (objectKey.isNullOrBlank()) return null
        val cred = getCurrentCredential() ?: return null
        val path = "/$objectKey"
        // Epoch seconds; the signature's start time is set 60 s earlier than now.
        val now = System.currentTimeMillis() / 1000
        val auth = CosSigner.sign(
            method = "GET", uriPath = path,
            tmpSecretId = cred.tmpSecretId, tmpSecretKey = cred.tmpSecretKey,
            startTime = now - 60, endTime = cred.expiredTime,
        )
        // Each path segment is encoded on its own, so the slashes between segments stay literal.
        val safePath = objectKey.split("/").joinToString("/") { CosSigner.rfc3986(it) }
        return "https://$cdnHost/$safePath?$auth&x-cos-security-token=${CosSigner.rfc3986(cred.token)}"
    }

    /** 直传到 COS。成功返回 ETag；失败时返回 failure。 */
    suspend fun upload(objectKey: String, bytes: ByteArray, contentType: String): Result<String> =
        upload(objectKey, bytes.toRequestBody(contentType.toMediaTypeOrNull()), contentType)

    suspend fun upload(objectKey: String, body: RequestBody, contentType: String): Result<String> =
        withContext(Dispatchers.IO) { runCatching { putObject(objectKey, body, contentType) } }

    private suspend fun putObject(objectKey: String, body: RequestBody, contentType: String): String {
        val cred = credential()
        val host = originHost(cred)
        val now = System.currentTimeMillis() / 1000
        // The validity window is capped at 15 minutes. For example, with now=1000 and
        // expiredTime=5000 the end time is min(5000, 1900) = 1900.
        val auth = CosSigner.sign(
            method = "PUT", uriPath = "/$objectKey",
            tmpSecretId = cred.tmpSecretId, tmpSecretKey = cred.tmpSecretKey,
            startTime = now - 60, endTime = minOf(cred.expiredTime, now + 900),
            headers = mapOf("host" to host),
        )
        val safePath = objectKey.split("/").joinToString("/") { CosSigner.rfc3986(it) }
        val req = Request.Builder()
            .url("https://$host/$safePath")
            .put(body)
            .header("Host", host)
            .header("Authorization", auth)
            .header("x-cos-security-token", cred.token)
            .header("Content-Type", contentType)
            .build()
        // execute blocks the thread, which is why upload wraps this in Dispatchers.IO. A non-2xx
        // response throws with at most 300 characters of the body, and upload's runCatching
        // catches it.
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) {
                val msg = r.body?.string()?.take(300).orEmpty()
                error("COS 上传失败(${r.code}) $msg")
            }
            // Surrounding quotes are stripped from the ETag; a missing header yields an empty
            // string.
            return r.header("ETag").orEmpty().trim('"')
        }
    }

    private fun originHost(c: CosCredentialDto) = "${c.bucket}.cos.${c.region}.myqcloud.com"
    /**
     * A credential needs more than 60 s left to count as usable. For example, with
     * expiredTime=1060 and now=1000 the check is 1000 > 1000, which is false.
     */
    private val CosCredentialDto.isUsable get() = tmpSecretId.isNotBlank() && expiredTime - 60 > System.currentTimeMillis() / 1000
}

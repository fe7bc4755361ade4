/*
 * Builds the Authorization value for object-storage requests from temporary credentials. sign
 * derives a key from the secret and the time window, percent-encodes and sorts the headers, hashes
 * a text description of the request with SHA-1, and signs that hash with the derived key. The
 * URL-parameter list is always empty, so query strings are not signed.
 */
package com.garvonex.android.data.cos

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * COS 请求签名（sha1 / HMAC-SHA1，十六进制小写）。不带 URL 参数。
 */
object CosSigner {

    fun sign(
        method: String,
        uriPath: String,
        tmpSecretId: String,
        tmpSecretKey: String,
        startTime: Long,
        endTime: Long,
        headers: Map<String, String> = emptyMap(),
    ): String {
        // The same start;end pair serves as both sign time and key time, e.g. startTime 1000 and
        // endTime 1600 give "1000;1600".
        val keyTime = "$startTime;$endTime"
        // The signing key is an HMAC of the key time rendered as lowercase hex, and that hex
        // string, not the raw bytes, keys the final HMAC.
        val signKey = hmacSha1(tmpSecretKey, keyTime)
        // 头部键小写并编码后排序
        val sorted = headers.entries
            .map { rfc3986(it.key.lowercase()) to rfc3986(it.value) }
            .sortedBy { it.first }
        // Names are joined with ';' and name=value pairs with '&', both in the same sorted order,
        // so the header list and header string line up.
        val headerList = sorted.joinToString(";") { it.first }
        val headerString = sorted.joinToString("&") { "${it.first}=${it.second}" }
        // Lowercased method, path, an empty parameter line, the header string, then a trailing
        // newline.
        val httpString = "${method.lowercase()}\n$uriPath\n\n$headerString\n"
        val stringToSign = "sha1\n$keyTime\n${sha1Hex(httpString)}\n"
        val signature = hmacSha1(signKey, stringToSign)
        return "q-sign-algorithm=sha1&q-ak=$tmpSecretId&q-sign-time=$keyTime&q-key-time=$keyTime" +
            "&q-header-list=$headerList&q-url-param-list=&q-signature=$signature"
    }

    /** RFC 3986 百分号编码：仅保留 A-Z a-z 0-9 - _ . ~ */
    fun rfc3986(s: String): String {
        val sb = StringBuilder()
        for (b in s.toByteArray(Charsets.UTF_8)) {
            // Masking gives 0..255, so non-ASCII UTF-8 bytes, which are negative as Byte, never
            // match the ASCII ranges and index HEX_UPPER correctly.
            val c = b.toInt() and 0xFF
            val ch = c.toChar()
            if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch == '-' || ch == '_' || ch == '.' || ch == '~') {
                sb.append(ch)
            } else {
                // High nibble then low nibble in uppercase, e.g. a space (0x20) becomes %20.
                sb.append('%').append(HEX_UPPER[c shr 4]).append(HEX_UPPER[c and 0x0F])
            }
        }
        return sb.toString()
    }

    private const val HEX_UPPER = "0123456789ABCDEF"

    private fun hmacSha1(key: String, data: String): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA1"))
        return hex(mac.doFinal(data.toByteArray(Charsets.UTF_8)))
    }

    private fun sha1Hex(data: String): String =
        hex(MessageDigest.getInstance("SHA-1").digest(data.toByteArray(Charsets.UTF_8)))

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}

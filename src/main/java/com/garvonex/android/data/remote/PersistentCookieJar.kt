/*
 * OkHttp cookie store kept both in an in-memory map and in private preferences, so a server
 * session survives restarts. Construction reloads stored cookies and deletes expired or
 * unparseable entries. saveFromResponse adds or removes cookies one by one, while loadForRequest
 * and hasSession purge expired ones first. Public methods are synchronized on the jar, so map and
 * preference updates from different threads do not interleave.
 */
package com.garvonex.android.data.remote

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * 持久化 Cookie：内存一份，SharedPreferences("cookies") 一份，重启后仍保持登录。
 * 键为 "domain|path|name"，值为 Cookie.toString()。过期的 Cookie 会被丢弃。
 */
class PersistentCookieJar(context: Context) : CookieJar {
    private val prefs = context.getSharedPreferences("cookies", Context.MODE_PRIVATE)
    private val cookies = LinkedHashMap<String, Cookie>()

    init {
        val now = System.currentTimeMillis()
        val expired = mutableListOf<String>()
        for ((key, value) in prefs.all) {
            val domain = key.substringBefore('|')
            // The domain stored in the key is needed to rebuild a URL that Cookie.parse accepts
            // for this text.
            val cookie = (value as? String)?.let { parse(domain, it) }
            // The test is <=, so a cookie expiring exactly now counts as gone; unparseable values
            // are purged the same way.
            if (cookie == null || cookie.expiresAt <= now) expired += key else cookies[key] = cookie
        }
        if (expired.isNotEmpty()) {
            val editor = prefs.edit()
            expired.forEach { editor.remove(it) }
            editor.apply()
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val now = System.currentTimeMillis()
        val editor = prefs.edit()
        for (c in cookies) {
            val key = "${c.domain}|${c.path}|${c.name}"
            // An already-expired cookie in a response means the server is deleting it, so it is
            // removed from both stores under the same key.
            if (c.expiresAt <= now) {
                this.cookies.remove(key); editor.remove(key)
            } else {
                this.cookies[key] = c; editor.putString(key, c.toString())
            }
        }
        editor.apply()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        dropExpired()
        // Only cookies whose domain, path and secure flag match the request URL are sent, as
        // Cookie.matches decides.
        return cookies.values.filter { it.matches(url) }
    }

    /** 是否还有未过期的 Cookie（即服务端会话）。 */
    @Synchronized
    fun hasSession(): Boolean {
        dropExpired()
        return cookies.isNotEmpty()
    }

    @Synchronized
    fun clear() {
        // Clears every entry in the "cookies" preference file, not just keys this jar loaded.
        cookies.clear()
        prefs.edit().clear().apply()
    }

    private fun dropExpired() {
        val now = System.currentTimeMillis()
        val expired = cookies.filterValues { it.expiresAt <= now }.keys
        if (expired.isEmpty()) return
        val editor = prefs.edit()
        expired.toList().forEach { cookies.remove(it); editor.remove(it) }
        editor.apply()
    }

    private fun parse(domain: String, text: String): Cookie? {
        // Stored text containing "; secure" is parsed against an https URL, and all other cookies
        // against http.
        val scheme = if (text.contains("; secure")) "https" else "http"
        val url = "$scheme://$domain/".toHttpUrlOrNull() ?: return null
        return Cookie.parse(url, text)
    }
}

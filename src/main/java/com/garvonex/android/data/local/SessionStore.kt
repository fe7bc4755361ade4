/*
 * Keeps the signed-in user as JSON, plus the last account name, in private preferences. The user
 * is decoded once at construction into a StateFlow. save and clear first queue the preference
 * write and then update the flow, so observers see the change straight away.
 */
package com.garvonex.android.data.local

import android.content.Context
import com.garvonex.android.data.model.UserDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/** 本地会话：当前用户（JSON）与上次登录账号，存于 SharedPreferences("session")。 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    private val _user = MutableStateFlow(load())
    val user: StateFlow<UserDto?> = _user.asStateFlow()

    var lastAccount: String
        get() = prefs.getString(KEY_ACCOUNT, "").orEmpty()
        set(value) { prefs.edit().putString(KEY_ACCOUNT, value).apply() }

    fun save(user: UserDto) {
        prefs.edit().putString(KEY_USER, json.encodeToString(UserDto.serializer(), user)).apply()
        _user.value = user
    }

    /** 清除用户，保留 lastAccount。 */
    fun clear() {
        prefs.edit().remove(KEY_USER).apply()
        _user.value = null
    }

    /**
     * A missing or unparseable entry yields null, so a corrupt user reads as signed out instead of
     * failing construction.
     */
    private fun load(): UserDto? = prefs.getString(KEY_USER, null)?.let {
        runCatching { json.decodeFromString(UserDto.serializer(), it) }.getOrNull()
    }

    private companion object {
        const val KEY_USER = "user"
        const val KEY_ACCOUNT = "last_account"
    }
}

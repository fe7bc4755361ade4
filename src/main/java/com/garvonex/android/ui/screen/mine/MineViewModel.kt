/*
 * Drives a profile screen by keeping one MineUiState in a StateFlow that each action replaces via
 * update. Creation mirrors the repository's current user and runs refresh, which fills the river
 * id and counts. Profile edits and logout share the busy flag, and results reach the UI through
 * message until consumeMessage clears it.
 */
package com.garvonex.android.ui.screen.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvonex.android.data.repository.GarvoNexRepository
import com.garvonex.android.di.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MineViewModel(private val repo: GarvoNexRepository) : ViewModel() {

    private val _state = MutableStateFlow(MineUiState())
    val state: StateFlow<MineUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            repo.currentUser.collect { user -> _state.update { it.copy(user = user) } }
        }
        refresh()
    }

    fun refresh() {
        // Loading is raised before the launch so the UI shows progress at once; both calls run one
        // after the other and a failure only yields null.
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            val info = repo.loveInfo().getOrNull()
            val river = repo.loveRiver().getOrNull()
            // If love info failed, both counts reset to 0 rather than keeping old values.
            _state.update {
                it.copy(
                    user = repo.currentUser.value,
                    // Prefer the river's own pkid; fall back to the one from love info.
                    loveRiverPkid = river?.loveRiver?.pkid?.takeIf { p -> p.isNotBlank() }
                        ?: info?.loveRiverPkid,
                    albumCount = info?.data?.albumCount ?: 0,
                    photoCount = info?.data?.photoCount ?: 0,
                    loading = false,
                )
            }
        }
    }

    /** 修改昵称 / 密码（二选一或同时）。 */
    fun updateProfile(nickname: String, password: String) {
        if (nickname.isBlank() && password.isBlank()) {
            _state.update { it.copy(message = "没有需要修改的内容") }
            return
        }
        // Length is checked only for a non-blank password: "abc" is rejected, "abcd" passes, blank
        // means unchanged.
        if (password.isNotBlank() && password.length < 4) {
            _state.update { it.copy(message = "密码至少 4 位") }
            return
        }
        // Checked after validation, so a rejected input still sets message even while a save is
        // running.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            repo.updateProfile(
                nickname = nickname.takeIf { it.isNotBlank() },
                password = password.takeIf { it.isNotBlank() },
            ).onSuccess {
                _state.update { s -> s.copy(busy = false, message = "已保存") }
            }.onFailure { e ->
                _state.update { s -> s.copy(busy = false, message = e.message ?: "保存失败") }
            }
        }
    }

    fun logout(onDone: () -> Unit) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            // Its return value is ignored; busy is cleared and onDone runs once it returns.
            repo.logout()
            _state.update { it.copy(busy = false) }
            onDone()
        }
    }

    fun consumeMessage() = _state.update { it.copy(message = null) }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { MineViewModel(ServiceLocator.repository) }
        }
    }
}

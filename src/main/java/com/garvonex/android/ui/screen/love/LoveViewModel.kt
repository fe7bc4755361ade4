/*
 * Drives the love-river screen and a background photo slideshow. refresh loads the river and its
 * info from the repository and merges both into one LoveUiState. Each change action sets busy,
 * calls the repository, writes a notice, and calls refresh again on success; the UI clears the
 * notice through consumeMessage. The slideshow runs in one coroutine that startBackground launches
 * and stopBackground cancels, publishing the current photo, the batch's URLs and a status line.
 */
package com.garvonex.android.ui.screen.love

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvonex.android.data.repository.GarvoNexRepository
import com.garvonex.android.di.ServiceLocator
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoveViewModel(private val repo: GarvoNexRepository) : ViewModel() {

    private val _state = MutableStateFlow(LoveUiState())
    val state: StateFlow<LoveUiState> = _state.asStateFlow()

    private val _background = MutableStateFlow<BgPhoto?>(null)
    val background: StateFlow<BgPhoto?> = _background.asStateFlow()

    /** 调试：当前会轮播的所有背景图 URL */
    private val _debugPhotoUrls = MutableStateFlow<List<String>>(emptyList())
    val debugPhotoUrls: StateFlow<List<String>> = _debugPhotoUrls.asStateFlow()
    /**
     * Handle of the slideshow coroutine; it stops a second loop from being started while one is
     * active.
     */
    private var bgJob: Job? = null

    init { refresh() }

    fun refresh() {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // The two requests run one after the other, and only the river result decides success;
            // a failed info call just leaves info null.
            val riverRes = repo.loveRiver()
            val infoRes = repo.loveInfo()
            val me = repo.currentUser.value?.pkid
            val riverOk = riverRes.getOrNull()
            val infoOk = infoRes.getOrNull()
            if (riverOk != null) {
                // A river that reports itself empty counts as no river, so inRiver becomes false.
                val river = riverOk.loveRiver?.takeIf { !it.isEmpty }
                // If info failed, the lover list decides: for example, two lovers gives hasCouple
                // true and one gives false.
                val hasCouple = infoOk?.hasCouple ?: (riverOk.lover.size >= 2)
                _state.update {
                    it.copy(
                        loading = false,
                        error = null,
                        inRiver = river != null,
                        hasCouple = hasCouple,
                        river = river,
                        lovers = riverOk.lover,
                        info = infoOk?.data,
                        isCreator = river?.creator == me,
                        currentPkid = me
                    )
                }
            } else {
                // Only loading and error change here, so the river data from the last good load
                // stays on screen.
                _state.update { it.copy(loading = false, error = riverRes.exceptionOrNull()?.message ?: "加载失败") }
            }
        }
    }

    fun createRiver(name: String, description: String) {
        // Returns with no notice while another action is running; busy is cleared in both result
        // branches.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            repo.createLoveRiver(name, description)
                .onSuccess {
                    _state.update { it.copy(busy = false, notice = "爱河创建成功") }
                    // refresh copies the current state, so the success notice set just before
                    // survives the reload.
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(busy = false, notice = e.message ?: "创建失败") } }
        }
    }

    fun updateRiver(name: String, description: String) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            repo.updateLoveRiver(name, description)
                .onSuccess {
                    _state.update { it.copy(busy = false, notice = "已保存") }
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(busy = false, notice = e.message ?: "保存失败") } }
        }
    }

    /**
     * onDone runs only on success, right after refresh is launched, before the reload finishes.
     */
    fun joinRiver(pkid: String, onDone: () -> Unit = {}) {
        val p = pkid.trim()
        // Blank input only sets a notice and never touches busy.
        if (p.isEmpty()) { _state.update { it.copy(notice = "请输入爱河编号") }; return }
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            // Joining and leaving share the toggle call; exitRiver passes the current river's pkid
            // to leave it.
            repo.toggleLoveRiver(p)
                .onSuccess {
                    _state.update { it.copy(busy = false, notice = "已加入") }
                    refresh()
                    onDone()
                }
                .onFailure { e -> _state.update { it.copy(busy = false, notice = e.message ?: "加入失败") } }
        }
    }

    fun exitRiver() {
        // With no river loaded there is nothing to leave, so the call does nothing.
        val pkid = _state.value.river?.pkid ?: return
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            repo.toggleLoveRiver(pkid)
                .onSuccess {
                    _state.update { it.copy(busy = false, notice = "已退出爱河") }
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(busy = false, notice = e.message ?: "退出失败") } }
        }
    }

    fun removeMember(memberPkid: String) {
        // Needs a loaded river; otherwise the removal is skipped silently.
        val riverPkid = _state.value.river?.pkid ?: return
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            repo.removeLoveRiverMember(riverPkid, memberPkid)
                .onSuccess {
                    _state.update { it.copy(busy = false, notice = "已移除成员") }
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(busy = false, notice = e.message ?: "移除失败") } }
        }
    }

    /**
     * The UI calls this after showing a notice so the same message is not shown twice.
     */
    fun consumeMessage() { _state.update { it.copy(notice = null) } }

    /** 背景状态文案（供 UI 显示排查信息） */
    private val _bgStatus = MutableStateFlow("")
    val bgStatus: StateFlow<String> = _bgStatus.asStateFlow()

    /**
     * 背景图轮播：每 5s 按顺序切一张，本批用完再拉下一批；拉到空批时清空背景，10s 后重试。
     */
    fun startBackground() {
        // Calling again while the loop runs is a no-op, so the screen may call this every time it
        // appears.
        if (bgJob?.isActive == true) return
        bgJob = viewModelScope.launch {
            var queue: List<BgPhoto> = emptyList()
            var index = 0
            while (true) {
                // A new batch is fetched once every photo has been shown: a batch of 3 shows index
                // 0, 1 and 2 over 15s, then refetches.
                if (queue.isEmpty() || index >= queue.size) {
                    _bgStatus.value = "正在加载背景图…"
                    queue = fetchBatch()
                    index = 0
                    if (queue.isEmpty()) {
                        _background.value = null
                        // An empty batch clears the photo and waits 10s before the next fetch.
                        delay(10_000)
                        continue
                    }
                }
                _background.value = queue[index]
                _debugPhotoUrls.value = queue.map { it.url }
                index += 1
                delay(5_000)
            }
        }
    }

    private suspend fun fetchBatch(): List<BgPhoto> {
        // Each early exit sets a status line and returns an empty list, which the loop treats as a
        // retry after 10s.
        val pkids = repo.loveRiverBackgroundPhotos().getOrNull()
            ?: run { _bgStatus.value = "背景图：接口请求失败"; return emptyList() }
        if (pkids.isEmpty()) { _bgStatus.value = "背景图：接口返回 0 张（爱河可能还没有照片）"; return emptyList() }
        // 签名照片地址前需要可用的 COS 凭证
        repo.cos.ensureCredential().onFailure { e ->
            _bgStatus.value = "背景图：COS 凭证获取失败（${e.message}）"
            return emptyList()
        }
        // Ids whose URL cannot be built are dropped, so the batch may be shorter than pkids.
        val batch = pkids.mapNotNull { pk ->
            repo.cos.urlFor(pk)?.let { BgPhoto(it, pk) }
        }
        if (batch.isEmpty()) _bgStatus.value = "背景图：照片地址签名失败（COS 凭证可能失效）"
        else _bgStatus.value = "背景图：${batch.size} 张"
        return batch
    }

    fun stopBackground() {
        // Cancelling ends the loop at its next delay; bgStatus and debugPhotoUrls keep their last
        // values.
        bgJob?.cancel()
        bgJob = null
        _background.value = null
    }

    companion object {
        /**
         * Builds the view model with the repository from ServiceLocator.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { LoveViewModel(ServiceLocator.repository) }
        }
    }
}

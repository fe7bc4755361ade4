/*
 * Keeps a paged list of love-time records in one StateFlow and routes loading, saving and deleting
 * through the repository. Both refresh and loadMore go through load, which cancels the previous
 * page job so only the latest request writes the list. Save and delete are guarded by busy and
 * call refresh on success, so the list is reloaded from page 1. One-shot feedback is put in
 * message until the UI calls consumeMessage.
 */
package com.garvonex.android.ui.screen.lovetime

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.garvonex.android.data.model.LoveTimeDto
import com.garvonex.android.data.repository.GarvoNexRepository
import com.garvonex.android.di.ServiceLocator

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoveTimeViewModel(private val repo: GarvoNexRepository) : ViewModel() {

    private val _state = MutableStateFlow(LoveTimeUiState())
    val state: StateFlow<LoveTimeUiState> = _state.asStateFlow()

    /** The page load in flight; a refresh cancels it, so a late next page is not appended to page 1. */
    private var loadJob: Job? = null

    /**
     * The first page is requested as soon as the view model is created.
     */
    init { refresh() }

    /** 当前用户昵称，新建记录时一并提交。 */
    val myName: String get() = (repo.currentUser.value?.displayName ?: "我")

    fun refresh() {
        _state.update { it.copy(loading = true, error = null) }
        load(page = 1, append = false)
    }

    fun loadMore() {
        val s = _state.value
        // A next page is skipped while any load runs or after the server said there is no more;
        // e.g. after page 3 came back with hasMore false, nothing is requested.
        if (s.loading || s.loadingMore || !s.hasMore) return
        _state.update { it.copy(loadingMore = true) }
        load(page = s.page + 1, append = true)
    }

    private fun load(page: Int, append: Boolean) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            repo.loveTimes(page).fold(
                onSuccess = { dto ->
                    _state.update {
                        // The page number comes from the response, not the request, so the next
                        // loadMore asks for dto.page + 1.
                        it.copy(
                            items = if (append) it.items + dto.list else dto.list,
                            loading = false,
                            loadingMore = false,
                            error = null,
                            page = dto.page,
                            hasMore = dto.hasMore,
                        )
                    }
                },
                onFailure = { e ->
                    _state.update {
                        // Items are left untouched here: a failed first page becomes the
                        // screen-level error, while a failed next page keeps the list and is only
                        // reported through message.
                        it.copy(
                            loading = false,
                            loadingMore = false,
                            error = if (append) null else (e.message ?: "加载失败"),
                            message = if (append) e.message else null,
                        )
                    }
                },
            )
        }
    }

    /** 新增/编辑恋爱记录。pkid 非空为编辑。 */
    fun save(
        pkid: String?,
        title: String,
        type: String,
        loveTime: String,
        content: String,
    ) {
        if (title.isBlank()) {
            _state.update { it.copy(message = "请填写标题") }
            return
        }
        // The busy check comes after title validation, so a blank title still shows its hint even
        // while another save or delete runs.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            val r = if (pkid == null) {
                // The created record is dropped by mapping to Unit, so both branches give the same
                // result type for the fold below.
                repo.createLoveTime(title, type, loveTime, content, myName)
                    .map { }
            } else {
                repo.updateLoveTime(pkid, title, type, loveTime, content)
            }
            r.fold(
                onSuccess = {
                    _state.update { it.copy(busy = false, message = if (pkid == null) "已记录" else "已更新") }
                    refresh()
                },
                onFailure = { e ->
                    _state.update { it.copy(busy = false, message = e.message ?: "保存失败") }
                },
            )
        }
    }

    /** 删除一条。 */
    fun delete(pkid: String) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            // The repository deletes by a list of ids, so the single id is wrapped.
            repo.deleteLoveTime(listOf(pkid)).fold(
                onSuccess = {
                    _state.update {
                        // Removed locally at once; page 1 is then reloaded, since the server's
                        // later pages have shifted by one.
                        it.copy(
                            items = it.items.filterNot { d -> d.pkid == pkid },
                            busy = false,
                            message = "已删除",
                        )
                    }
                    refresh()
                },
                onFailure = { e ->
                    _state.update { it.copy(busy = false, message = e.message ?: "删除失败") }
                },
            )
        }
    }

    /**
     * Called by the UI once it has shown a message, so the same message is not shown twice.
     */
    fun consumeMessage() = _state.update { it.copy(message = null) }

    companion object {
        /**
         * The factory builds the view model with the shared repository from ServiceLocator.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { LoveTimeViewModel(ServiceLocator.repository) }
        }
    }
}

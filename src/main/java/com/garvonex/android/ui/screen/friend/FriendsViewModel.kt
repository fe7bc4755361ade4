/*
 * Holds the shared-album tab's state in one StateFlow, loading pages of albums from the repository
 * and running the create, join, quit and edit actions. Both refresh and loadMore go through load,
 * which cancels any earlier page load, fetches a page, maps each AlbumDto to an AlbumUi and either
 * replaces or extends the list. The four actions share a busy flag that drops a second action
 * while one is pending, post a one-off message and reload page 1 on success. The UI shows message
 * once and then clears it with consumeMessage.
 */
package com.garvonex.android.ui.screen.friend

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvonex.android.data.model.AlbumDto
import com.garvonex.android.data.repository.GarvoNexRepository
import com.garvonex.android.di.ServiceLocator
import com.garvonex.android.ui.AlbumUi
import com.garvonex.android.ui.ImageRef
import com.garvonex.android.ui.MemberUi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 「共享相册」TAB 的状态机。封面直接用 [AlbumDto.previewPhotoList]。
 */
class FriendsViewModel(private val repo: GarvoNexRepository) : ViewModel() {

    /**
     * Every write goes through update, so each change is applied to the latest state even when
     * several coroutines finish close together.
     */
    private val _state = MutableStateFlow(FriendsUiState())
    val state: StateFlow<FriendsUiState> = _state.asStateFlow()

    /** The page load in flight; a refresh cancels it, so a late next page is not appended to page 1. */
    private var loadJob: Job? = null

    /**
     * The first page is requested as soon as the ViewModel is created.
     */
    init { refresh() }

    fun refresh() {
        // Clearing error lets a retry hide the old error while page 1 loads; loading = true also
        // makes loadMore return early until this load ends.
        _state.update { it.copy(loading = true, error = null) }
        load(page = 1, append = false)
    }

    fun loadMore() {
        val s = _state.value
        // No next page is requested while any load runs or once the server reports no more; with
        // page 2 loaded and hasMore true, this asks for page 3.
        if (s.loading || s.loadingMore || !s.hasMore) return
        _state.update { it.copy(loadingMore = true) }
        load(page = s.page + 1, append = true)
    }

    private fun load(page: Int, append: Boolean) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // ensureCredential finishes before sharedAlbums runs, and so before toUi calls
            // repo.cos.urlFor for the previews and avatars.
            repo.cos.ensureCredential()
            val result = repo.sharedAlbums(page)
            // A failed first page sets error and leaves message empty; a failed append keeps the
            // list and reports the failure only through message.
            result.onSuccess { dto ->
                val ui = dto.list.map { it.toUi() }
                // page comes from the response, not the request, so the next loadMore asks for the
                // server's page plus one; appending 20 albums to 20 gives 40.
                _state.update { it.copy(
                    albums = if (append) it.albums + ui else ui,
                    loading = false,
                    loadingMore = false,
                    error = null,
                    page = dto.page,
                    hasMore = dto.hasMore,
                    total = dto.total,
                ) }
            }.onFailure { e ->
                _state.update { it.copy(
                    loading = false,
                    loadingMore = false,
                    error = if (append) null else (e.message ?: "加载失败"),
                    message = if (append) e.message else null,
                ) }
            }
        }
    }

    /**
     * 创建共享相册。
     */
    fun createSharedAlbum(
        name: String,
        startTime: String,
        endTime: String,
        description: String,
        onDone: (albumId: String?) -> Unit,
    ) {
        // An action started while another is busy is dropped, and its onDone is never called.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            val result = repo.createAlbum(name, startTime, endTime, description, friendShare = true)
            result.onSuccess { albumId ->
                _state.update { it.copy(busy = false, message = "共享相册「$name」创建成功") }
                refresh()
                onDone(albumId)
            }.onFailure { e ->
                _state.update { it.copy(busy = false, message = e.message ?: "创建失败") }
                // onDone receives null on failure, so callers can tell it apart from a created
                // album.
                onDone(null)
            }
        }
    }

    /**
     * 加入共享相册。
     */
    fun joinSharedAlbum(pkid: String, onDone: () -> Unit = {}) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            // Surrounding whitespace is trimmed from the pkid before it is sent.
            val result = repo.joinSharedAlbum(pkid.trim())
            result.onSuccess {
                _state.update { it.copy(busy = false, message = "已加入共享相册") }
                refresh()
                onDone()
            }.onFailure { e ->
                _state.update { it.copy(busy = false, message = e.message ?: "加入失败") }
                // onDone runs on failure as well as success, so a caller can close its dialog
                // either way.
                onDone()
            }
        }
    }

    /** 退出共享相册。 */
    fun quitSharedAlbum(pkid: String) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            repo.quitSharedAlbum(pkid).onSuccess {
                // Removes the album locally at once, then reloads page 1, since the server's later
                // pages have shifted by one.
                _state.update { s ->
                    s.copy(busy = false, albums = s.albums.filterNot { it.pkid == pkid }, message = "已退出共享相册")
                }
                refresh()
            }.onFailure { e -> _state.update { it.copy(busy = false, message = e.message ?: "退出失败") } }
        }
    }

    /** 编辑相册。 */
    fun updateAlbum(pkid: String, name: String, startTime: String, endTime: String, description: String) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            // There is no callback; the outcome reaches the UI only through message.
            repo.updateAlbum(pkid, name, startTime, endTime, description).onSuccess {
                _state.update { it.copy(busy = false, message = "相册「$name」已更新") }
                refresh()
            }.onFailure { e -> _state.update { it.copy(busy = false, message = e.message ?: "更新失败") } }
        }
    }

    /**
     * Clearing the message stops the same text from being shown again.
     */
    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    private fun AlbumDto.toUi(): AlbumUi {
        // Previews with no objectId, or for which urlFor gives no URL, are dropped, so previews
        // may be shorter than previewPhotoList; objectId is the cache key rather than the URL.
        val previews = previewPhotoList.mapNotNull { p ->
            val objectId = p.objectId ?: return@mapNotNull null
            val url = repo.cos.urlFor(objectId) ?: return@mapNotNull null
            ImageRef(url = url, cacheKey = objectId)
        }
        // isCreator is true when the member pkid equals the album userId.
        val members = userMember.map { m ->
            MemberUi(m.pkid, m.nickname, repo.cos.urlFor(m.avatar), isCreator = m.pkid == userId)
        }
        // The original dto is kept so the screen can still read fields that are not mapped here.
        return AlbumUi(dto = this, previews = previews, members = members)
    }

    companion object {
        /**
         * Screens get this ViewModel through Factory, which takes its repository from
         * ServiceLocator.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { FriendsViewModel(ServiceLocator.repository) }
        }
    }
}

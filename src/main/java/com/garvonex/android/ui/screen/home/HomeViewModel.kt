/*
 * Holds the home screen's paged album list and the album create, update and delete actions as one
 * HomeUiState exposed through a StateFlow. Both refresh and loadMore go through load, which
 * cancels any earlier page request, awaits the COS credential, fetches one page from the
 * repository and either replaces or appends the mapped albums. The three edit actions share the
 * busy flag, so at most one of them runs at a time. Each one sets a user message and, on success,
 * calls refresh to reload page 1. The UI shows message and then calls consumeMessage to clear it.
 */
package com.garvonex.android.ui.screen.home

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
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(
    private val repo: GarvoNexRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    /** The page load in flight; a refresh cancels it, so a late next page is not appended to page 1. */
    private var loadJob: Job? = null

    /**
     * Loading starts at construction, so the first collector already sees loading = true.
     */
    init { refresh() }

    fun refresh() {
        _state.update { it.copy(loading = true, error = null) }
        load(1, append = false)
    }

    fun loadMore() {
        val s = _state.value
        // No next page is requested while page 1 or another next page is loading, or once the
        // server reported no more. For example, with page = 2 and hasMore = true, this requests
        // page 3 and appends it.
        if (s.loading || s.loadingMore || !s.hasMore) return
        _state.update { it.copy(loadingMore = true) }
        load(s.page + 1, append = true)
    }

    private fun load(page: Int, append: Boolean) {
        // Both the success and failure branches of the replacing call clear loading and
        // loadingMore. The flags set for the cancelled call therefore do not stay set.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // 先确保 COS 凭证(解封面 objectId)失败不阻塞列表
            repo.cos.ensureCredential()
            // A failure on page 1 goes to error and leaves the shown list as it was. A failure
            // while appending keeps the list and reports the text through message instead.
            repo.albums(page).fold(
                onSuccess = { d ->
                    val mapped = d.list.map { it.toUi() }
                    _state.update {
                        // page is taken from the server response rather than the requested number,
                        // so the next loadMore continues from what the server returned.
                        it.copy(
                            albums = if (append) it.albums + mapped else mapped,
                            page = d.page, hasMore = d.hasMore, total = d.total,
                            loading = false, loadingMore = false, error = null,
                        )
                    }
                },
                onFailure = { e ->
                    _state.update { it.copy(loading = false, loadingMore = false, error = if (append) null else (e.message ?: "加载失败"), message = if (append) e.message else null) }
                },
            )
        }
    }

    fun createAlbum(
        name: String,
        startTime: String,
        endTime: String,
        description: String,
        friendShare: Boolean = false,
        onDone: (pkid: String?) -> Unit,
    ) {
        // A call made while another edit is in flight is dropped silently, and onDone is never
        // invoked for it.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        // refresh only launches the reload, so onDone runs before page 1 has been fetched again.
        viewModelScope.launch {
            repo.createAlbum(
                name = name, startTime = startTime, endTime = endTime,
                description = description,
                friendShare = friendShare,
            ).fold(
                onSuccess = { pkid ->
                    _state.update { it.copy(busy = false, message = "相册「$name」创建成功") }
                    refresh()
                    onDone(pkid)
                },
                onFailure = { e -> _state.update { it.copy(busy = false, message = e.message ?: "创建失败") }; onDone(null) },
            )
        }
    }

    fun deleteAlbum(pkid: String) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            // Deletion removes the album locally at once, then reloads page 1, since the server's
            // later pages have shifted by one.
            repo.deleteAlbum(pkid).fold(
                onSuccess = {
                    _state.update { it.copy(busy = false, message = "相册已删除", albums = it.albums.filterNot { a -> a.pkid == pkid }) }
                    refresh()
                },
                onFailure = { e -> _state.update { it.copy(busy = false, message = e.message ?: "删除失败") } },
            )
        }
    }

    fun updateAlbum(
        pkid: String,
        name: String,
        startTime: String,
        endTime: String,
        description: String,
    ) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            repo.updateAlbum(pkid, name, startTime, endTime, description).fold(
                onSuccess = {
                    _state.update { it.copy(busy = false, message = "相册「$name」已更新") }
                    refresh()
                },
                onFailure = { e -> _state.update { it.copy(busy = false, message = e.message ?: "更新失败") } },
            )
        }
    }

    /**
     * Resetting to null lets a later message with the same text be emitted again, since a
     * StateFlow skips values equal to the current one.
     */
    fun consumeMessage() { _state.update { it.copy(message = null) } }

    // ── helpers ──
    private fun AlbumDto.toUi(): AlbumUi {
        // Previews with a null objectId, or for which urlFor returns null, are skipped. As a
        // result, previews can be shorter than previewPhotoList.
        val cover = previewPhotoList
            .mapNotNull { p -> val id = p.objectId ?: return@mapNotNull null; repo.cos.urlFor(id)?.let { u -> ImageRef(u, id) } }
        return AlbumUi(
            dto = this, previews = cover, creatorAvatarUrl = repo.cos.urlFor(userAvatar),
        )
    }

    companion object {
        /**
         * Builds the view model with the shared repository from ServiceLocator.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory { initializer { HomeViewModel(ServiceLocator.repository) } }
    }
}

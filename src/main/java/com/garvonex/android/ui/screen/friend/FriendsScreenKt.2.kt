package com.garvonex.android.ui.screen.friend

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvonex.android.ui.AlbumUi
import com.garvonex.android.ui.components.EmptyState
import com.garvonex.android.ui.components.ErrorState
import com.garvonex.android.ui.components.FooterLoading
import com.garvonex.android.ui.components.LoadingBox

// Content slot of the friends screen: shows the loading, error, empty or album-list state.
@Composable
private fun FriendsContent(
    viewModel: FriendsViewModel,
    listState: LazyListState,
    state: State<FriendsUiState>,
    onOpenAlbum: (String, String) -> Unit,
    showCreate: MutableState<Boolean>,
    shareTarget: MutableState<AlbumUi?>,
    editTarget: MutableState<AlbumUi?>,
    quitTarget: MutableState<AlbumUi?>,
    padding: PaddingValues
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentAlignment = Alignment.TopStart
    ) {
        when {
            // Loading and error take over the screen only while no albums are held. Once a list
            // exists, a reload keeps it visible and progress shows in the footer instead.
            state.value.loading && state.value.albums.isEmpty() -> {
                LoadingBox()
            }
            state.value.error != null && state.value.albums.isEmpty() -> {
                ErrorState(message = state.value.error ?: "", onRetry = viewModel::reload)
            }
            state.value.albums.isEmpty() -> {
                EmptyState(
                    title = "还没有共享相册",
                    subtitle = "新建一个和家人朋友一起记录的相册，或扫码加入好友的相册",
                    actionText = "新建共享相册",
                    onAction = { showCreate.value = true }
                )
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 96.dp),
                    state = listState
                ) {
                    // Keys keep item state and scroll position tied to each album across reloads.
                    // Two albums with the same pkid would make the list throw.
                    items(state.value.albums, key = { it.pkid }) { album ->
                        AlbumItem(
                            album = album,
                            onOpen = onOpenAlbum,
                            onShare = { shareTarget.value = it },
                            onEdit = { editTarget.value = it },
                            onQuit = { quitTarget.value = it }
                        )
                    }
                    // The footer is always the last row, after every album.
                    item { FooterLoading(hasMore = state.value.hasMore, loadingMore = state.value.loadingMore) }
                }
            }
        }
    }
}

private fun createAlbumAction(
    viewModel: FriendsViewModel,
    showCreate: MutableState<Boolean>,
    name: String,
    start: String,
    end: String,
    desc: String
) {
    // showCreate is cleared only from the callback, so the dialog stays open until the view model
    // invokes it.
    viewModel.createSharedAlbum(name, start, end, desc) { showCreate.value = false }
}

private fun joinAlbumAction(
    viewModel: FriendsViewModel,
    showJoin: MutableState<Boolean>,
    pkid: String
) {
    // As with create, showJoin is cleared only when the view model invokes the callback.
    viewModel.joinSharedAlbum(pkid) { showJoin.value = false }
}

private fun editAlbumAction(
    viewModel: FriendsViewModel,
    album: AlbumUi,
    editTarget: MutableState<AlbumUi?>,
    name: String,
    start: String,
    end: String,
    desc: String
) {
    viewModel.updateAlbum(album.pkid, name, start, end, desc)
    // Unlike create and join, the target is cleared right away without waiting for the update's
    // outcome.
    editTarget.value = null
}

private fun quitAlbumAction(
    viewModel: FriendsViewModel,
    album: AlbumUi,
    quitTarget: MutableState<AlbumUi?>
) {
    viewModel.quitSharedAlbum(album.pkid)
    // The target is cleared at once, before the quit's outcome is known.
    quitTarget.value = null
}

package com.garvonex.android.ui.screen.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvonex.android.ui.AlbumUi
import com.garvonex.android.ui.components.CosImage
import com.garvonex.android.ui.components.EmptyState
import com.garvonex.android.ui.components.ErrorState
import com.garvonex.android.ui.components.FooterLoading
import com.garvonex.android.ui.components.InitialAvatar
import com.garvonex.android.ui.components.LoadingBox
import com.garvonex.android.ui.screen.friend.dateRange

/** 首页「我的相册」：分页列表 + 创建 / 编辑 / 删除，点卡片进相册详情。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onOpenAlbum: (pkid: String, name: String) -> Unit,
    viewModel: HomeViewModel = viewModel(factory = HomeViewModel.Factory),
) {
    val ui by viewModel.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    val snack = remember { SnackbarHostState() }
    var showCreate by remember { mutableStateOf(false) }
    var editTarget by remember { mutableStateOf<AlbumUi?>(null) }
    var deleteTarget by remember { mutableStateOf<AlbumUi?>(null) }

    // 提示消息：显示完再清掉
    LaunchedEffect(ui.message) {
        val msg = ui.message
        if (msg != null) {
            snack.showSnackbar(msg)
            viewModel.consumeMessage()
        }
    }

    // 滚到倒数第二项附近 → 加载下一页
    val shouldLoadMore by remember {
        derivedStateOf {
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            lastVisible >= ui.albums.size - 2
        }
    }
    LaunchedEffect(shouldLoadMore, ui.hasMore, ui.albums.size) { if (shouldLoadMore) viewModel.loadMore() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的相册") },
                actions = {
                    IconButton(onClick = viewModel::refresh) { Icon(Icons.Filled.Refresh, "刷新") }
                    IconButton(onClick = { showCreate = true }) { Icon(Icons.Filled.Add, "创建相册") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when {
                ui.loading && ui.albums.isEmpty() -> LoadingBox()
                ui.error != null && ui.albums.isEmpty() -> ErrorState(ui.error ?: "", onRetry = viewModel::refresh)
                ui.albums.isEmpty() -> EmptyState("还没有相册", "创建第一本相册，把回忆放进来", "创建相册") { showCreate = true }
                else -> LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
                ) {
                    items(ui.albums, key = { it.pkid }) { album ->
                        HomeAlbumCard(
                            album = album,
                            onOpen = { onOpenAlbum(album.pkid, album.dto.name) },
                            onEdit = { editTarget = album },
                            onDelete = { deleteTarget = album },
                        )
                    }
                    item { FooterLoading(ui.hasMore, ui.loadingMore) }
                }
            }
        }
    }

    if (showCreate) {
        CreateAlbumDialog(
            busy = ui.busy,
            onDismiss = { showCreate = false },
            onConfirm = { name, start, end, desc ->
                // 创建成功才关弹窗；失败留着让用户改
                viewModel.createAlbum(name, start, end, desc) { pkid -> if (pkid != null) showCreate = false }
            },
        )
    }
    editTarget?.let { album ->
        EditAlbumDialog(
            album = album,
            busy = ui.busy,
            onDismiss = { editTarget = null },
            onConfirm = { name, start, end, desc ->
                viewModel.updateAlbum(album.pkid, name, start, end, desc)
                editTarget = null
            },
        )
    }
    deleteTarget?.let { album ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(onClick = { viewModel.deleteAlbum(album.pkid); deleteTarget = null }) {
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("取消") } },
            title = { Text("删除相册") },
            text = { Text("确定删除「${album.dto.name}」吗？相册里的照片也会一起删除。") },
        )
    }
}

/** 相册卡片：名称、日期区间、创建者头像、菜单、说明、最多 3 张预览。 */
@Composable
private fun HomeAlbumCard(album: AlbumUi, onOpen: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    var menuOpen by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp).clickable(onClick = onOpen),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val avatarUrl = album.creatorAvatarUrl
                val creator = album.dto.userNickname ?: "?"
                if (avatarUrl != null) {
                    CosImage(avatarUrl, album.dto.userAvatar, creator, Modifier.size(28.dp).clip(CircleShape))
                } else {
                    InitialAvatar(creator, 28)
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        album.dto.name.ifBlank { "未命名相册" },
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    val range = dateRange(album)
                    if (range.isNotBlank()) {
                        Text(range, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                    }
                }
                Box {
                    IconButton(onClick = { menuOpen = true }) { Icon(Icons.Filled.MoreVert, "更多") }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(
                            text = { Text("编辑") },
                            leadingIcon = { Icon(Icons.Filled.Edit, null) },
                            onClick = { menuOpen = false; onEdit() },
                        )
                        DropdownMenuItem(
                            text = { Text("删除") },
                            leadingIcon = { Icon(Icons.Filled.Delete, null) },
                            onClick = { menuOpen = false; onDelete() },
                        )
                    }
                }
            }
            val description = album.dto.description
            if (!description.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    description,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(10.dp))
            if (album.previews.isEmpty()) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(72.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "还没有照片，点进去添加",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val shown = album.previews.take(3)
                    shown.forEach { ref ->
                        CosImage(
                            ref.url,
                            ref.cacheKey,
                            album.dto.name,
                            Modifier.weight(1f).height(96.dp).clip(RoundedCornerShape(12.dp)),
                        )
                    }
                    // 不足 3 张时用空位补齐，每张保持三分之一宽
                    repeat(3 - shown.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

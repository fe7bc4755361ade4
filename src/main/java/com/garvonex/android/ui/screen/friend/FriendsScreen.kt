/*
 * Renders the shared-album list screen: a Scaffold whose top bar, snackbar and content are driven
 * by the FriendsUiState collected from FriendsViewModel, with create, join, share, edit and quit
 * dialogs layered over it. Which dialog shows is held in screen-level boolean flags and nullable
 * album targets; the content and menus set them, and the dialog callbacks clear them. Actions go
 * one way: composables call view-model methods, and results come back only through new state. That
 * state includes one-shot messages, which are shown in a snackbar and then consumed. Paging
 * follows the scroll position, and a QR scan result feeds the same join call as typed input.
 */
package com.garvonex.android.ui.screen.friend

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.zxing.integration.android.IntentIntegrator
import com.garvonex.android.ui.AlbumUi
import com.garvonex.android.ui.components.ShareCodeDialog
import com.garvonex.android.ui.screen.home.CreateAlbumDialog
import com.garvonex.android.ui.screen.home.EditAlbumDialog
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvonex.android.ui.components.EmptyState
import com.garvonex.android.ui.components.ErrorState
import com.garvonex.android.ui.components.FooterLoading
import com.garvonex.android.ui.components.LoadingBox
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import com.garvonex.android.ui.MemberUi
import com.garvonex.android.ui.components.CosImage
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.TextButton
import com.garvonex.android.ui.components.InitialAvatar
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import com.garvonex.android.util.DateUtils

/**
 * 相册屏。
 *
 * 状态来自 [FriendsViewModel]。
 */
@Composable
fun FriendsScreen(
    onOpenAlbum: (albumPkid: String, albumName: String) -> Unit,
    viewModel: FriendsViewModel = viewModel(factory = FriendsViewModel.Factory),
) {
    // Collected with lifecycle awareness, so the flow is not read while the screen is below
    // STARTED. The State object itself is passed down, so each child reads the latest value when
    // it recomposes.
    val state = viewModel.state.collectAsStateWithLifecycle()
    // Hoisted here so the list in FriendsContent and the load-more derivation below observe the
    // same scroll position.
    val listState = rememberLazyListState()
    val snackbarHostState = remember { SnackbarHostState() }

    // Dialog visibility lives at screen level. The two flags are set from the top bar or the empty
    // state and cleared by their dialogs. Each nullable target holds the album a card menu acted
    // on, and null means that dialog is hidden.
    val showCreate = remember { mutableStateOf(false) }
    val showJoin = remember { mutableStateOf(false) }
    val shareTarget = remember { mutableStateOf<AlbumUi?>(null) }
    val editTarget = remember { mutableStateOf<AlbumUi?>(null) }
    val quitTarget = remember { mutableStateOf<AlbumUi?>(null) }

    // Keyed on the message text, so a new message restarts the effect and cancels a snackbar still
    // on screen. showSnackbar suspends until the snackbar is dismissed or times out, and only then
    // is the message consumed. A repeat of the same text before it is consumed does not restart
    // the effect.
    LaunchedEffect(state.value.message) {
        val msg = state.value.message
        if (msg != null) {
            snackbarHostState.showSnackbar(msg)
            viewModel.consumeMessage()
        }
    }

    // 滚动到列表底部附近 → 加载下一页
    val shouldLoadMore by remember {
        // Reads both the scroll layout and the album list, so it recomputes on scroll but notifies
        // only when the boolean flips. Example: with 20 albums (indices 0–19, footer at 20) it
        // turns true once index 18 is the last visible item. With no albums, lastVisible falls
        // back to 0 and 0 >= -2 holds, so it is true.
        derivedStateOf {
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            lastVisible >= state.value.albums.size - 2
        }
    }
    // The effect restarts when shouldLoadMore, hasMore or the album count changes, so each loaded
    // page asks for the next while the end stays in view.
    LaunchedEffect(shouldLoadMore, state.value.hasMore, state.value.albums.size) {
        if (shouldLoadMore) viewModel.loadMore()
    }

    // Captured for launchScan, which needs an Activity to build the scanner intent.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 扫码得到的内容作为共享码直接加入
    val scanLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val parsed = IntentIntegrator.parseActivityResult(result.resultCode, result.data)
        // parseActivityResult may return null, and its contents are null when the scan is
        // cancelled. Both cases, and blank text, are ignored. The code is trimmed before joining,
        // matching the trim the join dialog applies to typed input.
        val code = parsed?.contents
        if (!code.isNullOrBlank()) viewModel.joinSharedAlbum(code.trim())
    }

    // A transparent container and zero content insets leave the background and system-bar padding
    // to whatever hosts this screen. The paddingValues handed to the content still account for the
    // top bar.
    Scaffold(
        topBar = { FriendsTopBar(viewModel, showCreate, showJoin) },
        snackbarHost = { FriendsSnackbarHost(snackbarHostState) },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { paddingValues ->
        FriendsContent(
            viewModel, listState, state, onOpenAlbum,
            showCreate, shareTarget, editTarget, quitTarget, paddingValues,
        )
    }

    // ===== Dialogs =====
    if (showCreate.value) {
        // Closing is left to createAlbumAction's callback, so the dialog stays open until the view
        // model invokes it. Dismiss simply clears the flag.
        CreateAlbumDialog(
            busy = state.value.busy,
            onDismiss = { showCreate.value = false },
            onConfirm = { name, start, end, desc ->
                createAlbumAction(viewModel, showCreate, name, start, end, desc)
            },
        )
    }
    // onScan hides this dialog right after starting the scanner, so any typed text is dropped with
    // the dialog's composition. The scan result goes straight to joinSharedAlbum through
    // scanLauncher.
    if (showJoin.value) {
        JoinSharedAlbumDialog(
            busy = state.value.busy,
            onDismiss = { showJoin.value = false },
            onScan = {
                launchScan(scanLauncher, context)
                showJoin.value = false
            },
            onJoin = { code ->
                joinAlbumAction(viewModel, showJoin, code)
            },
        )
    }
    // Each target dialog shows while its target is non-null. The album captured by let is the one
    // the dialog and its callbacks use, and clearing the target removes the dialog.
    shareTarget.value?.let { ui ->
        ShareCodeDialog(
            albumPkid = ui.pkid,
            albumName = ui.dto.name,
            onDismiss = { shareTarget.value = null },
        )
    }
    // Unlike create, the edit dialog is closed as soon as updateAlbum is called, before any result
    // arrives.
    editTarget.value?.let { ui ->
        EditAlbumDialog(
            album = ui,
            busy = state.value.busy,
            onDismiss = { editTarget.value = null },
            onConfirm = { name, start, end, desc ->
                editAlbumAction(viewModel, ui, editTarget, name, start, end, desc)
            },
        )
    }

    // Confirmation step before quitting. The text falls back to a generic label when the album
    // name is blank.
    quitTarget.value?.let { ui ->
        AlertDialog(
            onDismissRequest = { quitTarget.value = null },
            confirmButton = {
                TextButton(onClick = { quitAlbumAction(viewModel, ui, quitTarget) }) { Text("退出") }
            },
            dismissButton = {
                TextButton(onClick = { quitTarget.value = null }) { Text("取消") }
            },
            title = { Text("退出共享相册") },
            text = {
                val name = ui.dto.name.ifBlank { "该相册" }
                Text("确定退出「$name」吗？退出后不再看到里面的照片。")
            },
        )
    }
}

private fun createAlbumSubmit(
    viewModel: FriendsViewModel,
    showCreate: MutableState<Boolean>,
    name: String, start: String, end: String, desc: String,
) {
    viewModel.createSharedAlbum(name, start, end, desc) { }
    showCreate.value = false
}

private fun joinSubmit(
    viewModel: FriendsViewModel,
    showJoin: MutableState<Boolean>,
    code: String,
) {
    viewModel.joinSharedAlbum(code)
    showJoin.value = false
}

private fun editAlbumSubmit(
    viewModel: FriendsViewModel,
    ui: AlbumUi,
    editTarget: MutableState<AlbumUi?>,
    name: String, start: String, end: String, desc: String,
) {
    viewModel.updateAlbum(ui.pkid, name, start, end, desc)
    editTarget.value = null
}

private fun confirmQuit(
    viewModel: FriendsViewModel,
    ui: AlbumUi,
    quitTarget: MutableState<AlbumUi?>,
) {
    viewModel.quitSharedAlbum(ui.pkid)
    quitTarget.value = null
}

// ── Screen ───────────────────────────────────────────────────────────────

private fun launchScan(
    scanLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context
) {
    // The cast requires LocalContext to be an Activity; any other context throws
    // ClassCastException before a scan starts. The integrator only builds the intent here, and the
    // result comes back through scanLauncher rather than through onActivityResult.
    val integrator = IntentIntegrator(context as Activity)
    integrator.setDesiredBarcodeFormats("QR_CODE") // Only QR
    integrator.setPrompt("扫描对方的共享相册二维码")
    val scanIntent = integrator.createScanIntent()
    scanLauncher.launch(scanIntent)
}

@Composable
private fun FriendsSnackbarHost(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FriendsTopBar(
    viewModel: FriendsViewModel,
    showCreate: MutableState<Boolean>,
    showJoin: MutableState<Boolean>
) {
    // Refresh calls the view model directly, while the overflow menu only flips screen-level
    // flags. The menu's own expanded flag is remembered inside the actions slot.
    TopAppBar(
        title = { Text("共享相册") },
        actions = {
            IconButton(onClick = viewModel::refresh) {
                Icon(Icons.Default.Refresh, contentDescription = "刷新")
            }
            var moreMenuExpanded by remember { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { moreMenuExpanded = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "更多")
                }
                DropdownMenu(
                    expanded = moreMenuExpanded,
                    onDismissRequest = { moreMenuExpanded = false }
                ) {
                    // Each item collapses the menu before raising its dialog flag, so the menu is
                    // not left expanded behind the dialog.
                    DropdownMenuItem(
                        text = { Text("创建相册") },
                        onClick = { moreMenuExpanded = false; showCreate.value = true },
                        leadingIcon = { Icon(Icons.Default.Add, null) }
                    )
                    DropdownMenuItem(
                        text = { Text("扫码加入") },
                        onClick = { moreMenuExpanded = false; showJoin.value = true },
                        leadingIcon = { Icon(Icons.Default.QrCodeScanner, null) }
                    )
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.background
        )
    )
}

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
        // Branch order matters. A first load with no albums shows the spinner even if an error is
        // also set. An error replaces the content only while the list is empty, so a failure after
        // some albums have loaded keeps the list visible. The empty state appears only when
        // nothing is loading and no error is set.
        when {
            state.value.loading && state.value.albums.isEmpty() -> {
                LoadingBox()
            }
            state.value.error != null && state.value.albums.isEmpty() -> {
                // The elvis fallback is needed because a property read through state.value cannot
                // be smart-cast after the null check above.
                ErrorState(message = state.value.error ?: "", onRetry = viewModel::refresh)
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
                // Albums are keyed by pkid, so per-item state such as each card's members-dialog
                // flag follows its album when the list changes. Compose lazy lists reject
                // duplicate keys, so pkids must be unique within albums.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 96.dp),
                    state = listState
                ) {
                    items(state.value.albums, key = { it.pkid }) { album ->
                        AlbumItem(
                            album = album,
                            onOpen = onOpenAlbum,
                            onShare = { shareTarget.value = it },
                            onEdit = { editTarget.value = it },
                            onQuit = { quitTarget.value = it }
                        )
                    }
                    // The footer is always the last item, at index albums.size. The load-more
                    // threshold above is measured against that index.
                    item { FooterLoading(hasMore = state.value.hasMore, loadingMore = state.value.loadingMore) }
                }
            }
        }
    }
}

/**
 * Closes the create dialog only when the view model invokes the callback. Until then the dialog
 * stays open with its input intact.
 */
private fun createAlbumAction(
    viewModel: FriendsViewModel,
    showCreate: MutableState<Boolean>,
    name: String,
    start: String,
    end: String,
    desc: String
) {
    viewModel.createSharedAlbum(name, start, end, desc) { showCreate.value = false }
}

/**
 * The parameter carries the typed share code. As with create, the join dialog closes only through
 * the view model's callback.
 */
private fun joinAlbumAction(
    viewModel: FriendsViewModel,
    showJoin: MutableState<Boolean>,
    pkid: String
) {
    viewModel.joinSharedAlbum(pkid) { showJoin.value = false }
}

/**
 * Closes the edit dialog immediately after handing the changes to the view model, without waiting
 * for the result.
 */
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
    editTarget.value = null
}

/**
 * Quits by pkid and hides the confirmation at once. Any change to the list arrives later through
 * state.
 */
private fun quitAlbumAction(
    viewModel: FriendsViewModel,
    album: AlbumUi,
    quitTarget: MutableState<AlbumUi?>
) {
    viewModel.quitSharedAlbum(album.pkid)
    quitTarget.value = null
}

// Content of the shared album card: title and date range with the menu, the member row,
// the description and the photo previews.
@Suppress("LongParameterList")
@Composable
private fun ColumnScope.SharedAlbumCardContent(
    album: AlbumUi,
    onShare: () -> Unit,
    onEdit: () -> Unit,
    onQuit: () -> Unit,
    showMembers: MutableState<Boolean>,
    members: List<MemberUi>,
) {
    // Laid out top to bottom: the header row, the member row, an optional description, then the
    // preview strip.
    Column(
        modifier = Modifier
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier=Modifier,
            horizontalArrangement=Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted column takes all the width left after the menu button, so a long name
            // is ellipsized instead of pushing the menu off the card.
            Column(modifier = Modifier.weight(1f)) {
                    Text(
                    text = album.dto.name.ifBlank { "未命名相册" },
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = dateRange(album),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            SharedAlbumMenu(
                onShare = onShare,
                onEdit = onEdit,
                onQuit = onQuit
            )
        }
        // 成员：可点击，点开查看成员名单
        Row(
            modifier = Modifier
                .padding(top = 8.dp)
                .clickable(onClick = remember { { showMembers.value = true } }),
            horizontalArrangement = Arrangement.spacedBy((-6).dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The row stays clickable when empty, so tapping this text still opens the members
            // dialog with an empty list.
            if (members.isEmpty()) {
                Text(
                    text = "还没有成员",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // Negative spacing makes the 30dp circles overlap. Each 28dp avatar sits in a
                // surface-coloured ring 1dp wide on each side. Example: 7 members show 5 avatars,
                // a +2 badge and the count text for 7.
                members.take(5).forEach { m ->
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surface),
                        contentAlignment = Alignment.Center,
                    ) {
                        MemberAvatar(
                            url = m.avatarUrl,
                            name = m.nickname,
                            sizeDp = 28,
                        )
                    }
                }
                if (members.size > 5) {
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "+${members.size - 5}",
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "${members.size}人共同创建",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // A null or blank description takes no space at all, including the spacer above it.
        val description = album.dto.description
        if (!description.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = description,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(10.dp))
        // 最多 3 张缩略图，不足 3 张时用空白占位
        if (album.previews.isEmpty()) {
            // With no previews, a 72dp placeholder replaces the 96dp image strip.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(72.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "还没有照片，点进去添加",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                album.previews.take(3).forEach { ref ->
                    CosImage(
                        url = ref.url,
                        cacheKey = ref.cacheKey,
                        name = album.dto.name,
                        modifier = Modifier
                            .weight(1f)
                            .height(96.dp)
                            .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Filler spacers take the weight of the missing slots, so each image stays one
                // third of the row. Example: with 1 preview, 2 spacers follow and the image keeps
                // a third of the width instead of stretching.
                repeat(3 - album.previews.take(3).size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun MemberCountText(members: List<MemberUi>) {
    // The count is the size of the list given, so it matches the rows MemberList shows beneath it.
    Text(
        text = "相册成员（${members.size}人）"
    )
}

@Composable
private fun MemberList(members: List<MemberUi>) {
    // Capped at 320dp so a long member list scrolls inside the dialog instead of growing it. Rows
    // are keyed by member pkid.
    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
        items(members, key = { it.pkid }) { member ->
            SharedMemberRow(member = member)
        }
    }
}

@Composable
private fun ShowMembersButton(onToggle: (Boolean) -> Unit) {
    TextButton(onClick = { onToggle(false) }) {
        Text("查看成员")
    }
}

// Falls back to an initial-letter avatar when there is no image URL.
@Composable
internal fun MemberAvatar(url: String?, name: String, sizeDp: Int) {
    // A blank name becomes a question mark, so the initial avatar always has a character. The URL
    // doubles as the cache key, so equal avatar URLs share one cache entry.
    if (url.isNullOrBlank()) {
        InitialAvatar(name.ifBlank { "?" }, sizeDp)
    } else {
        CosImage(
            url = url,
            cacheKey = url,
            name = name,
            modifier = Modifier.size(sizeDp.dp).clip(CircleShape)
        )
    }
}

@Composable
private fun SharedAlbumMenu(
    onShare: () -> Unit,
    onEdit: () -> Unit,
    onQuit: () -> Unit
) {
    // The MutableState object is kept alongside the delegated var so it can be passed to the menu
    // items, which close the menu themselves.
    val expandedState = remember { mutableStateOf(false) }
    var expanded by expandedState
    Box {
        IconButton(onClick = { expanded = true }) {
            menuIconContent()
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            SharedAlbumMenuItems(onShare, onEdit, onQuit, expandedState)
        }
    }
}

@Composable
private fun ColumnScope.SharedAlbumMenuItems(
    onShareClick: () -> Unit,
    onEditClick: () -> Unit,
    onQuitClick: () -> Unit,
    menuExpanded: MutableState<Boolean>
) {
    // Each item runs its action first and then collapses the menu.
    DropdownMenuItem(text = { shareItemText() }, leadingIcon = { shareItemIcon() }, onClick = { onShareClick(); menuExpanded.value = false })
    DropdownMenuItem(text = { editItemText() }, leadingIcon = { editItemIcon() }, onClick = { onEditClick(); menuExpanded.value = false })
    DropdownMenuItem(text = { quitItemText() }, leadingIcon = { quitItemIcon() }, onClick = { onQuitClick(); menuExpanded.value = false })
}

// ── Shared Album Item ─────────────────────────────────────────────

@Composable
private fun SharedAlbumItem(
    album: AlbumUi,
    onClick: () -> Unit,
    onShare: () -> Unit,
    onEdit: () -> Unit,
    onQuit: () -> Unit,
) {
    var showMembers by remember { mutableStateOf(false) }
    val members = album.members

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 14.dp)
            .clickable { onClick() },
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column {
            Text("📁", fontSize = 28.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp).align(Alignment.Start))
            Text(album.dto.name, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 2, modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp).align(Alignment.Start))
            Text(dateRange(album), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 14.dp).align(Alignment.Start))
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
                if (members.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy((-5).dp), modifier = Modifier.clickable { showMembers = true }) {
                        members.take(5).forEach { m ->
                            Box(Modifier.size(22.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary), contentAlignment = Alignment.Center) {
                                Text(m.nickname.take(1), color = MaterialTheme.colorScheme.onPrimary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        if (members.size > 5) {
                            Box(Modifier.size(22.dp).clip(CircleShape).background(MaterialTheme.colorScheme.onSurfaceVariant), contentAlignment = Alignment.Center) {
                                Text("+${members.size-5}", color = MaterialTheme.colorScheme.onPrimary, fontSize = 7.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                Text("👤${members.size}", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Row(Modifier.padding(horizontal = 14.dp, vertical = 4.dp)) {
                TextButton(onClick = onShare, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)) { Text("分享码", fontSize = 10.sp, color = MaterialTheme.colorScheme.primary) }
                TextButton(onClick = onEdit, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)) { Text("通告", fontSize = 10.sp, color = MaterialTheme.colorScheme.primary) }
                TextButton(onClick = onQuit, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)) { Text("退出", fontSize = 10.sp, color = MaterialTheme.colorScheme.error) }
            }
        }
    }

    // Members dialog
    if (showMembers && members.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { showMembers = false },
            confirmButton = {
                TextButton(onClick = { showMembers = false }) { Text("确定") }
            },
            title = { Text("相册成员（${members.size}）", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    members.forEach { m ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                            Box(Modifier.size(30.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary), contentAlignment = Alignment.Center) {
                                Text(m.nickname.take(1), color = MaterialTheme.colorScheme.onPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.width(10.dp))
                            Text(m.nickname, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        }
                    }
                }
            }
        )
    }
}




// ── Picker Dialog ─────────────────────────────────────────────────

@Composable
private fun PickerDialog(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } },
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = { Column { content() } }
    )
}

/** 加入共享相册弹窗：扫码或手动粘贴 pkid。 */
@Composable
private fun JoinSharedAlbumDialog(
    busy: Boolean,
    onDismiss: () -> Unit,
    onScan: () -> Unit,
    onJoin: (String) -> Unit,
) {
    // Input lives inside the dialog, so it starts empty each time the dialog is shown.
    var pkid by remember { mutableStateOf("") }
    // While busy, outside taps and back presses are ignored and both buttons are disabled, so the
    // dialog cannot be closed or resubmitted mid-request. Join sends the trimmed text and is
    // enabled only when that text is not blank.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(onClick = { onJoin(pkid.trim()) }, enabled = !busy && pkid.isNotBlank()) { Text("加入") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") }
        },
        title = { Text("加入共享相册") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                OutlinedTextField(
                    value = pkid,
                    onValueChange = { pkid = it },
                    label = { Text("输入共享相册 pkid") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedButton(onClick = onScan, modifier = Modifier.fillMaxWidth()) { Text("扫一扫加入") }
            }
        },
    )
}

/**
 * The start date goes through prettyDate and the end date through shortDate. Only a blank
 * formatted start yields an empty string; otherwise the end is used exactly as DateUtils returns
 * it.
 */
internal fun dateRange(album: AlbumUi): String {
    val start = DateUtils.prettyDate(album.dto.startTime)
    val end = DateUtils.shortDate(album.dto.endTime)
    return if (start.isBlank()) "" else "$start 起 · 至 $end"
}

// ── Album card ───────────────────────────────────────────────────────────

@Composable
private fun AlbumItem(
    album: AlbumUi,
    onOpen: (String, String) -> Unit,
    onShare: (AlbumUi) -> Unit,
    onEdit: (AlbumUi) -> Unit,
    onQuit: (AlbumUi) -> Unit,
) {
    // Remembered per item, and with pkid keys the flag stays attached to this album.
    val showMembers = remember { mutableStateOf(false) }
    // The whole card opens the album with its pkid and name. The menu button and member row inside
    // it handle their own clicks.
    Card(
        onClick = { onOpen(album.pkid, album.dto.name) },
        modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        // Each callback closes over this album, so FriendsContent can store it as the share, edit
        // or quit target.
        SharedAlbumCardContent(album, { onShare(album) }, { onEdit(album) }, { onQuit(album) }, showMembers, album.members)
    }
    // Shown for any member count, including zero.
    if (showMembers.value) {
        AlertDialog(
            onDismissRequest = { showMembers.value = false },
            confirmButton = { TextButton(onClick = { showMembers.value = false }) { Text("关闭") } },
            title = { MemberCountText(album.members) },
            text = { MemberList(album.members) },
        )
    }
}

@Composable
private fun SharedMemberRow(member: MemberUi) {
    // The name takes the remaining width so the creator label stays at the end of the row. Blank
    // nicknames show a placeholder.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        MemberAvatar(url = member.avatarUrl, name = member.nickname, sizeDp = 32)
        Spacer(Modifier.width(10.dp))
        Text(member.nickname.ifBlank { "未命名" }, modifier = Modifier.weight(1f))
        if (member.isCreator) {
            Text("创建者", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Slot contents for the card's overflow menu: the trigger icon, plus the label and icon of each
 * item.
 */
@Composable
private fun menuIconContent() = Icon(Icons.Filled.MoreVert, contentDescription = "相册操作")

@Composable
private fun shareItemText() = Text("分享邀请码")

@Composable
private fun shareItemIcon() = Icon(Icons.Filled.Share, contentDescription = null)

@Composable
private fun editItemText() = Text("编辑相册")

@Composable
private fun editItemIcon() = Icon(Icons.Filled.Edit, contentDescription = null)

@Composable
private fun quitItemText() = Text("退出相册")

@Composable
private fun quitItemIcon() = Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null)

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

/**
 * 相册屏。
 *
 * 状态来自 [FriendsViewModel]。
 */
@Composable
fun FriendsScreen(
    onOpenAlbum: (albumPkid: String, albumName: String) -> Unit,
    viewModel: FriendsViewModel = viewModel(factory = FriendsViewModel.factory),
) {
    // Collection pauses while the lifecycle is below STARTED.
    val state = viewModel.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    val snackbarHostState = remember { SnackbarHostState() }

    val showCreate = remember { mutableStateOf(false) }
    val showJoin = remember { mutableStateOf(false) }
    // For each of these, a non-null album shows its dialog and null hides it.
    val shareTarget = remember { mutableStateOf<AlbumUi?>(null) }
    val editTarget = remember { mutableStateOf<AlbumUi?>(null) }
    val quitTarget = remember { mutableStateOf<AlbumUi?>(null) }

    // showSnackbar suspends until the snackbar is dismissed or times out, so the message is
    // consumed only afterwards. A different message cancels this run and shows the new one
    // instead.
    LaunchedEffect(state.value.message) {
        val msg = state.value.message
        if (msg != null) {
            snackbarHostState.showSnackbar(msg)
            viewModel.consumeMessage()
        }
    }

    // 滚动到列表底部附近 → 加载下一页
    val shouldLoadMore by remember {
        androidx.compose.runtime.derivedStateOf {
            // With nothing laid out, lastVisible falls back to 0, and an empty list gives 0 >= -2,
            // so loading fires at once. With 20 albums it fires once item 18 is visible.
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            lastVisible >= state.value.albums.size - 2
        }
    }
    // The effect restarts only when shouldLoadMore or hasMore changes. If shouldLoadMore stays
    // true across a page load and hasMore stays the same, loadMore is not called again.
    LaunchedEffect(shouldLoadMore, state.value.hasMore) {
        if (shouldLoadMore) viewModel.loadMore()
    }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 扫码得到的内容作为共享码直接加入
    val scanLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val parsed = IntentIntegrator.parseActivityResult(result.resultCode, result.data)
        val code = parsed?.contents
        // A cancelled scan gives null contents and is ignored, as is blank text. Surrounding
        // whitespace is trimmed before joining.
        if (!code.isNullOrBlank()) viewModel.joinSharedAlbum(code.trim())
    }

    // Zero insets stop the Scaffold from adding system-bar padding of its own.
    Scaffold(
        topBar = { FriendsTopBar(viewModel, showCreate, showJoin) },
        snackbarHost = { FriendsSnackbarHost(snackbarHostState) },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { paddingValues ->
        FriendsContent(
            paddingValues, viewModel, listState, state, onOpenAlbum,
            showCreate, shareTarget, editTarget, quitTarget,
        )
    }

    // ===== Dialogs =====
    if (showCreate.value) {
        CreateAlbumDialog(
            busy = state.value.busy,
            onDismiss = { showCreate.value = false },
            onConfirm = { name, cover, desc, pwd ->
                createAlbumSubmit(viewModel, showCreate, name, cover, desc, pwd)
            },
        )
    }
    if (showJoin.value) {
        // Launching the scanner closes this dialog. The scan result then joins directly through
        // scanLauncher.
        JoinSharedAlbumDialog(
            busy = state.value.busy,
            onDismiss = { showJoin.value = false },
            onScan = {
                launchScan(scanLauncher, context)
                showJoin.value = false
            },
            onJoin = { code ->
                joinSubmit(viewModel, showJoin, code)
            },
        )
    }
    shareTarget.value?.let { ui ->
        ShareCodeDialog(
            shareAlbumPkid = ui.pkid,
            shareAlbumName = ui.dto.name,
            onDismiss = { shareTarget.value = null },
        )
    }
    editTarget.value?.let { ui ->
        EditAlbumDialog(
            album = ui,
            busy = state.value.busy,
            onDismiss = { editTarget.value = null },
            onConfirm = { name, cover, desc, pwd ->
                editAlbumSubmit(viewModel, ui, editTarget, name, cover, desc, pwd)
            },
        )
    }

    quitTarget.value?.let { ui ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { quitTarget.value = null },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = { confirmQuit(viewModel, ui, quitTarget) }) { Text("退出") }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { quitTarget.value = null }) { Text("取消") }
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
    name: String, cover: String, desc: String, pwd: String,
) {
    // The dialog closes as soon as the request is dispatched, without waiting for the result.
    // Progress and errors arrive through state.
    viewModel.createAlbum(name, cover, desc, pwd)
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
    name: String, cover: String, desc: String, pwd: String,
) {
    // hasPassword comes from the album as it was when the dialog opened.
    viewModel.editAlbum(
        albumPkid = ui.pkid,
        name = name,
        cover = cover,
        description = desc,
        password = pwd,
        hasPassword = ui.dto.hasPassword,
    )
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

private fun launchScan(
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<android.content.Intent, androidx.activity.result.ActivityResult>,
    context: android.content.Context,
) {
    // LocalContext must be an Activity here, otherwise the cast throws.
    launcher.launch(IntentIntegrator(context as android.app.Activity).createScanIntent())
}

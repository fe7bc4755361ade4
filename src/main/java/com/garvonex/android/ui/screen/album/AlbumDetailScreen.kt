/*
 * Shows one album as a three-column grid grouped by uploader, with upload and download progress
 * above it and a full-size viewer dialog over it. The screen reads its state from the view model
 * (photo list, paging flags, messages, upload progress) and from a shared download tracker, and
 * sends every user action back as a view model call. Picked media goes straight to upload, while
 * downloads pass through triggerDownload, which on older Android first asks for storage permission
 * and parks the photo until the answer arrives. Scrolling near the end of the grid requests the
 * next page. View model messages are cleared and then shown as snackbars, and the viewer is open
 * whenever viewerIndex points into the current photo list.
 */
package com.garvonex.android.ui.screen.album

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvonex.android.di.ServiceLocator
import com.garvonex.android.ui.PhotoUi
import com.garvonex.android.ui.components.EmptyState
import com.garvonex.android.ui.components.ErrorState
import com.garvonex.android.ui.components.FooterLoading
import com.garvonex.android.ui.components.LoadingBox
import com.garvonex.android.util.formatFileSize
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** 相册详情：按上传者分组的缩略图网格 + 点击看大图（下载/编辑/删除） + FAB 上传 + 上传/下载进度。
 *  - 进页面申请通知权限（Android 13+）；Android 10 以下下载前请求存储写权限
 *  - viewModel 的提示消息走 Snackbar
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumDetailScreen(
    albumPkid: String,
    albumName: String,
    onBack: () -> Unit,
    viewModel: AlbumDetailViewModel = viewModel(factory = AlbumDetailViewModel.factory(albumPkid)),
) {
    val ui by viewModel.state.collectAsStateWithLifecycle()
    val uploadUi by viewModel.uploadState.collectAsStateWithLifecycle()
    // The download state comes from the service locator rather than this screen's view model, so
    // every item it tracks in the "downloading" status gets a progress row here, whichever screen
    // started it.
    val downloadItems by ServiceLocator.download.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val gridState = rememberLazyGridState()
    val snack = remember { SnackbarHostState() }
    // -1 means the viewer is closed. Any value outside ui.photos.indices also hides it, so setting
    // -1 is simply the usual way to close.
    var viewerIndex by remember {
        mutableIntStateOf(-1)
    }
    // 系统照片选择器（一次最多 20）；选完交给 ViewModel 上传
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(20),
    ) { uris -> if (uris.isNotEmpty()) viewModel.upload(context, uris) }

    // 下载：< Android 10 走存储写权限申请闭环（pendingDownload 暂存待下载 photo）
    var pendingDownload by remember {
        // Holds the photo waiting on the permission answer, because the launcher callback receives
        // only a granted flag and not the photo.
        mutableStateOf<PhotoUi?>(null)
    }
    // Needed because the permission callback is not a suspend context, while showSnackbar suspends
    // until the snackbar is dismissed.
    val coroutineScope = rememberCoroutineScope()
    val downloadPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // If pendingDownload is somehow null when the answer arrives, nothing is downloaded.
            pendingDownload?.let { viewModel.downloadPhoto(context, it) }
        } else {
            coroutineScope.launch { snack.showSnackbar("没有存储权限，无法下载") }
        }
        // The parked photo is cleared whether or not permission was granted, so a later denial
        // cannot replay an older photo.
        pendingDownload = null
    }
    fun triggerDownload(photo: PhotoUi) {
        // Android 10 (29) 以下写公共目录需 WRITE_EXTERNAL_STORAGE；没有则先申请
        val needsLegacyPerm = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
            context, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        ) != PackageManager.PERMISSION_GRANTED
        // When permission is missing, the download only happens later in downloadPermLauncher's
        // callback. On Android 10 and above, or when the permission is already held, it starts at
        // once.
        if (needsLegacyPerm) {
            pendingDownload = photo
            downloadPermLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            viewModel.downloadPhoto(context, photo)
        }
    }

    // 通知权限（Android 13+，进页面申请一次）
    val notifyPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { /* 结果不影响流程 */ }
    // The Unit key runs this check once each time the screen enters composition. A denial is
    // ignored, and it is asked again on the next visit.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) notifyPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    // 提示消息：取出后以 Snackbar 显示
    LaunchedEffect(Unit) {
        // snapshotFlow emits only when the message value changes. Consuming it before showing
        // resets it to null, so a later message with the same text counts as a new change and
        // shows again. Collection is sequential, so the next message waits until the current
        // snackbar is dismissed.
        snapshotFlow { ui.message }.filterNotNull().collect { msg ->
            viewModel.consumeMessage()
            snack.showSnackbar(msg)
        }
    }

    // 滚到底触发下一页
    val loadMore = remember {
        derivedStateOf {
            // The index is over grid items, which include the header rows and the footer, and it
            // falls back to 0 when nothing is visible. Example: 30 photos and last visible index
            // 27 gives 27 >= 27, which is true.
            val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // An empty photo list gives size - 3 = -3, so this is true whenever the list is empty.
            last >= ui.photos.size - 3
        }
    }
    // The effect restarts when one of these keys changes; the photo count is one, so each loaded
    // page asks for the next while the end stays in view.
    LaunchedEffect(loadMore.value, ui.hasMore, ui.photos.size) { if (loadMore.value) viewModel.loadMore() }

    // A transparent container and zero content insets leave the background and system-bar spacing
    // to whatever hosts this screen.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            albumName,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        // ui.total comes from the view model and can be larger than the number of
                        // photos loaded so far.
                        Text(
                            "${ui.total} 个",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
                actions = { IconButton(onClick = viewModel::refresh) { Icon(Icons.Filled.Refresh, "刷新") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        snackbarHost = { SnackbarHost(snack) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { if (!ui.uploading) picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
                icon = {
                    if (ui.uploading) CircularProgressIndicator(
                        Modifier.size(18.dp),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        strokeWidth = 2.dp,
                    )
                    else Icon(Icons.Filled.Add, null)
                },
                text = { Text(if (ui.uploading) "上传中" else "添加") },
            )
        },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // 上传进度：进度条 + 序号/文件名/大小/百分比
            if (uploadUi.active) {
                // The ratio is clamped to 0..1, so byte counts that overshoot cannot overflow the
                // bar. Example: 1500 bytes done of a 1000-byte file gives 1.0. An unknown size of
                // 0 gives 0 rather than dividing by zero.
                val progress: Float = if (uploadUi.fileSize > 0) {
                    (uploadUi.bytesDone.toFloat() / uploadUi.fileSize.toFloat()).coerceIn(0f, 1f)
                } else 0f
                // 仅在上传阶段且文件大小已知时显示确定进度，否则显示不确定进度
                val determinate = uploadUi.phase == "上传中" && uploadUi.fileSize > 0
                // The determinate and indeterminate bars share the same width and position, so
                // switching phase changes only the bar's animation.
                Column(Modifier.fillMaxWidth()) {
                    if (determinate) {
                        LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
                    } else {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    Spacer(Modifier.height(4.dp))
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // 多文件序号 x/N 突出
                        Text(
                            "${uploadUi.index + 1}/${uploadUi.total}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        // A blank name falls back to a generic label, so the row never shows an
                        // empty slot.
                        Text(
                            uploadUi.fileName.ifBlank { "文件" },
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // A size of 0 or less means unknown, so the size text is omitted rather
                        // than showing zero.
                        if (uploadUi.fileSize > 0) {
                            Text(
                                formatFileSize(uploadUi.fileSize),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The percentage appears only with the determinate bar, so the text and
                        // the bar always agree. Example: progress 0.456 is shown as 45%.
                        if (determinate) {
                            Text(
                                "${(progress * 100).toInt()}%",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
            // 下载进度（下载中条目）
            val downloading = downloadItems.filter { it.status == "downloading" }
            // Entries in any status other than "downloading" are filtered out, so finished or
            // failed downloads drop out of this section on the next state update.
            if (downloading.isNotEmpty()) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                    downloading.forEach { item ->
                        val pct = if (item.totalBytes > 0) (item.bytesDone * 100 / item.totalBytes).toInt() else 0
                        Text(
                            "正在下载：${item.name}  $pct%",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.height(4.dp))
                        // The lambda form reads progress at draw time, and it uses the same
                        // zero-total guard as the text above.
                        LinearProgressIndicator(
                            progress = {
                                if (item.totalBytes > 0) (item.bytesDone.toFloat() / item.totalBytes) else 0f
                            },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(6.dp))
                    }
                }
            }
            Box(Modifier.fillMaxSize()) {
                when {
                    // Checks run in order. The loading and error screens appear only while no
                    // photos are loaded, so a failed refresh or page keeps the existing grid on
                    // screen.
                    ui.loading && ui.photos.isEmpty() -> LoadingBox()
                    // The empty-string fallback is needed only to satisfy the type system, since
                    // this branch already requires error to be non-null.
                    ui.error != null && ui.photos.isEmpty() -> ErrorState(ui.error ?: "", onRetry = viewModel::refresh)
                    // The empty state's action opens the same picker as the floating button, but
                    // it does not check ui.uploading first.
                    ui.photos.isEmpty() -> EmptyState(
                        "这本相册还是空的",
                        "点右下角把照片或视频放进来",
                        "添加",
                        { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
                    )
                    else -> LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        state = gridState,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 96.dp),
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // 照片在整体列表中的下标，供大图查看器定位
                        val flatIndex = ui.photos.mapIndexed { index, photo -> photo.pkid to index }.toMap()
                        // 按上传者分组：组标题（占满一行） + 该组缩略图
                        val rows = ui.groups.flatMap { group ->
                            listOf(GridRow.Header(group.uploader, group.photos.size)) +
                                group.photos.map { GridRow.Photo(it) }
                        }
                        // Lazy grid keys must be unique, so each pkid may appear once and each
                        // uploader may head only one group. The "h:" prefix keeps header keys
                        // apart from photo keys.
                        items(
                            rows,
                            key = { row ->
                                when (row) {
                                    is GridRow.Header -> "h:${row.uploader}"
                                    is GridRow.Photo -> row.photo.pkid
                                }
                            },
                            span = { row -> if (row is GridRow.Header) GridItemSpanMax() else GridItemSpan(1) },
                        ) { row ->
                            when (row) {
                                is GridRow.Header -> Text(
                                    row.uploader,
                                    style = MaterialTheme.typography.titleSmall,
                                    modifier = Modifier.padding(vertical = 8.dp),
                                )
                                is GridRow.Photo -> PhotoThumbnail(row.photo) {
                                    // The viewer pages through ui.photos, not through the grid
                                    // rows. So the tapped photo's position is looked up by pkid,
                                    // because headers and grouping change the row order. A pkid
                                    // missing from the map leaves the viewer closed.
                                    flatIndex[row.photo.pkid]?.let { viewerIndex = it }
                                }
                            }
                        }
                        // The footer spans the full width after the last group and shows loading
                        // or no-more-pages based on hasMore and loadingMore.
                        item(span = { GridItemSpanMax() }) {
                            FooterLoading(ui.hasMore, ui.loadingMore)
                        }
                    }
                }
            }
        }
    }
    // 大图查看器（viewerIndex 越界表示关闭）
    val viewed = ui.photos
    // If a refresh or delete shrinks the list under the current index, the dialog disappears
    // instead of indexing out of bounds.
    if (viewerIndex in viewed.indices) {
        // Delete closes the viewer right after asking the view model. Download goes through
        // triggerDownload, so the legacy-permission step also applies when a download starts from
        // the viewer.
        PhotoViewerDialog(
            viewed,
            viewerIndex,
            ui.busy,
            { viewerIndex = -1 },
            { pkid -> viewModel.deletePhoto(pkid); viewerIndex = -1 },
            { photo -> triggerDownload(photo) },
            { pkid, name, desc, location, tags -> viewModel.updatePhoto(pkid, name, desc, location, tags) },
        )
    }
}

/**
 * With GridCells.Fixed(3), maxLineSpan is 3, so headers and the footer take a whole row.
 */
private fun LazyGridItemSpanScope.GridItemSpanMax(): GridItemSpan = GridItemSpan(maxLineSpan)

/** 上传进度提示条 */
@Composable
fun UploadHintBar(text: String) {
    // Shows an indeterminate spinner next to a caller-supplied label with no percentage, unlike
    // the byte-based progress row in the detail screen.
    Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text(text, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/*
 * Renders a full-screen viewer over a list of photos and videos. A horizontal pager shows one item
 * per page. A top bar offers back, a position counter, download and delete, and a bottom panel
 * switches between read-only details and an edit form. The page in view decides which item the bar
 * actions and the panel act on. Deletion goes through a confirmation dialog, and the caller does
 * the actual delete and save through the callbacks while reporting progress through `busy`.
 */
package com.garvonex.android.ui.screen.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.garvonex.android.ui.PhotoUi
import com.garvonex.android.ui.components.CosImage
import com.garvonex.android.ui.components.VideoPlayer

@Composable
fun PhotoViewerDialog(
    photos: List<PhotoUi>,
    initialIndex: Int,
    busy: Boolean,
    onDismiss: () -> Unit,
    onDelete: (String) -> Unit,
    onDownload: (PhotoUi) -> Unit,
    onSave: (pkid: String, name: String, description: String, location: String, tags: String) -> Unit,
) {
    // Clamps the requested index into the list. For an empty list `lastIndex` is -1, so the range
    // becomes 0..0 and the pager starts at 0. With 5 photos, 7 becomes 4 and -3 becomes 0.
    val startIndex = initialIndex.coerceIn(0, maxOf(0, photos.lastIndex))
    // `pageCount` is a lambda that reads `photos.size` on each query, so the pager follows the
    // list as it grows or shrinks, for example after a delete.
    val pagerState = rememberPagerState(initialPage = startIndex, pageCount = { photos.size })
    // One flag covers every page. Swiping while editing keeps the form open, and `EditPhotoForm`
    // then reloads its fields for the newly shown photo.
    var editing by remember { mutableStateOf(false) }
    // Holds the photo that was in view when delete was tapped. A later swipe does not change which
    // photo the confirmation deletes.
    var pendingDelete by remember { mutableStateOf<PhotoUi?>(null) }

    // `getOrNull` yields null when the list is empty or the current page is past the end after the
    // list shrinks. Every action below checks this before it acts.
    val current = photos.getOrNull(pagerState.currentPage)
    val onPrimary = MaterialTheme.colorScheme.onPrimary

    // Turning off the platform default width lets the surface fill the whole screen instead of a
    // centred dialog width. A back press calls `onDismiss`.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // full-screen surface, dismiss via back
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.scrim,
        ) {
            // The pager is drawn first, so the top bar and bottom panel sit over the media in this
            // `Box`.
            Box(modifier = Modifier.fillMaxSize()) {
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    key = { photos[it].pkid },
                ) { page ->
                    val photo = photos[page]
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (photo.isVideo) {
                            // Prefers the original URL and falls back to the thumbnail. If both
                            // are null the page stays empty.
                            val videoUrl = photo.origin?.url ?: photo.thumb?.url
                            if (videoUrl != null) {
                                VideoPlayer(url = videoUrl, modifier = Modifier.fillMaxSize())
                            }
                        } else {
                            // Images are fitted whole inside the screen. The URL and cache key
                            // each take the original first and the thumbnail second.
                            CosImage(
                                url = photo.origin?.url ?: photo.thumb?.url,
                                cacheKey = photo.origin?.cacheKey ?: photo.thumb?.cacheKey,
                                name = photo.dto.name,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit,
                            )
                        }
                    }
                }

                // top bar
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter)
                        .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.55f))
                        .statusBarsPadding()
                        .padding(horizontal = 4.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onDismiss) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回",
                            tint = onPrimary,
                        )
                    }
                    // Shows a 1-based position: page index 0 of 5 reads "1 / 5".
                    Text(
                        text = "${pagerState.currentPage + 1} / ${photos.size}",
                        modifier = Modifier.weight(1f),
                        color = onPrimary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // Download depends only on an item being in view and is not disabled by
                    // `busy`, unlike delete.
                    IconButton(
                        onClick = { current?.let { onDownload(it) } },
                        enabled = current != null,
                    ) {
                        Icon(
                            Icons.Filled.Download,
                            contentDescription = "下载",
                            tint = if (current != null) onPrimary else onPrimary.copy(alpha = 0.4f),
                        )
                    }
                    // Tapping only stores the photo for confirmation. Nothing is deleted until the
                    // dialog's confirm button is pressed.
                    IconButton(
                        onClick = { current?.let { pendingDelete = it } },
                        enabled = !busy && current != null,
                    ) {
                        Icon(
                            Icons.Filled.Delete,
                            contentDescription = "删除",
                            tint = if (!busy && current != null) onPrimary else onPrimary.copy(alpha = 0.4f),
                        )
                    }
                }

                // bottom info / edit panel
                if (current != null) {
                    // `imePadding` lifts the panel above the soft keyboard while the form is
                    // focused. The navigation bar padding keeps it clear of the system bar.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.BottomCenter)
                            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.65f))
                            .navigationBarsPadding()
                            .imePadding()
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                    ) {
                        if (editing) {
                            // The form gets `busy` so it can lock its buttons while a save is in
                            // progress.
                            EditPhotoForm(
                                photo = current,
                                busy = busy,
                                onCancel = { editing = false },
                                onSave = { name, desc, loc, tags ->
                                    onSave(current.pkid, name, desc, loc, tags)
                                    editing = false
                                },
                            )
                        } else {
                            // Read-only details. Its edit button is the only place that sets
                            // `editing` to true.
                            PhotoInfo(
                                photo = current,
                                onEdit = { editing = true },
                            )
                        }
                    }
                }
            }
        }
    }

    // Composed after the viewer dialog and independent of the pager. It is shown whenever a photo
    // is pending, even if that photo has since scrolled out of view.
    pendingDelete?.let { photo ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("删除照片") },
            text = { Text("此操作无法撤销。") },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(photo.pkid)
                    pendingDelete = null
                }) {
                    // The confirm label uses the theme's error colour to mark it as destructive.
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("取消") }
            },
        )
    }
}

/**
 * Shows the photo's name, a one-line metadata summary and the description, each omitted when blank
 * (the user entry instead falls back to placeholder text). An edit button invokes `onEdit`.
 */
@Composable
private fun PhotoInfo(photo: PhotoUi, onEdit: () -> Unit) {
    val dto = photo.dto
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A blank name is replaced by placeholder text so the title line is never empty.
        Text(
            text = dto.name.ifBlank { "未命名照片" },
            color = MaterialTheme.colorScheme.onPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
        // Builds only the metadata entries that have values. The entries are joined with two
        // spaces.
        val meta = buildList {
            // Keeps only the first ten characters of the shoot time, for example
            // "YYYY-MM-DDThh:mm" becomes "YYYY-MM-DD".
            dto.shootTime?.takeIf { it.isNotBlank() }?.let { add("📅 ${it.take(10)}") }
            dto.location?.takeIf { it.isNotBlank() }?.let { add("📍 $it") }
            // The uploader entry is always added, with placeholder text when the nickname is null
            // or blank.
            add("👤 ${dto.userNickname?.takeIf { it.isNotBlank() } ?: "未知用户"}")
        }
        if (meta.isNotEmpty()) {
            Text(
                text = meta.joinToString("  "),
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The description line is skipped entirely when it is null or blank.
        dto.description?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        TextButton(onClick = onEdit, modifier = Modifier.align(Alignment.End)) {
            Text("编辑信息", color = MaterialTheme.colorScheme.onPrimary)
        }
    }
}

/**
 * Edits name, description, location and tags as plain strings and returns them unchanged, with no
 * trimming or splitting, through `onSave`.
 */
@Composable
private fun EditPhotoForm(
    photo: PhotoUi,
    busy: Boolean,
    onCancel: () -> Unit,
    onSave: (name: String, description: String, location: String, tags: String) -> Unit,
) {
    val dto = photo.dto
    // Keying `remember` on `pkid` resets every field to the saved values when the shown photo
    // changes. Unsaved typing is lost on a swipe.
    var name by remember(dto.pkid) { mutableStateOf(dto.name) }
    // Null optional fields start as empty strings, so `onSave` always receives non-null text.
    var description by remember(dto.pkid) { mutableStateOf(dto.description.orEmpty()) }
    var location by remember(dto.pkid) { mutableStateOf(dto.location.orEmpty()) }
    // Tags are edited and returned as one raw string. Any splitting is left to the receiver of
    // `onSave`.
    var tags by remember(dto.pkid) { mutableStateOf(dto.tags.orEmpty()) }

    // A lazy column lets the form scroll when the keyboard leaves too little height for all four
    // fields and the buttons.
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            // Single-line field, so the name cannot contain line breaks typed from the keyboard.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("名称", color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f)) },
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onPrimary),
                singleLine = true,
            )
        }
        item {
            // Description grows from 2 to 4 visible lines and scrolls inside the field beyond
            // that.
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("描述", color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f)) },
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onPrimary),
                singleLine = false,
                minLines = 2,
                maxLines = 4,
            )
        }
        item {
            OutlinedTextField(
                value = location,
                onValueChange = { location = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("地点", color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f)) },
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onPrimary),
                singleLine = true,
            )
        }
        item {
            // The Done action closes the keyboard but does not trigger a save.
            OutlinedTextField(
                value = tags,
                onValueChange = { tags = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("标签（逗号分隔）", color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f)) },
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onPrimary),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            )
        }
        item {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // Cancel is locked while busy so the form stays open until the pending save
                // settles.
                TextButton(onClick = onCancel, enabled = !busy) {
                    Text("取消", color = MaterialTheme.colorScheme.onPrimary)
                }
                // Sends the current field values as typed. The parent then closes the form.
                TextButton(
                    onClick = { onSave(name, description, location, tags) },
                    enabled = !busy,
                ) {
                    // While busy, a small spinner replaces the save label, so the button keeps
                    // roughly the same size.
                    if (busy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text("保存", color = MaterialTheme.colorScheme.onPrimary)
                    }
                }
            }
        }
    }
}

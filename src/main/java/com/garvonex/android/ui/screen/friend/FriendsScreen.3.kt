package com.garvonex.android.ui.screen.friend

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvonex.android.ui.AlbumUi
import com.garvonex.android.util.DateUtils
import kotlin.text.isBlank
import kotlin.text.trim

/** 加入共享相册弹窗：扫码或手动粘贴 pkid。 */
@Composable
private fun JoinSharedAlbumDialog(
    busy: Boolean,
    onDismiss: () -> Unit,
    onScan: () -> Unit,
    onJoin: (String) -> Unit,
) {
    // Kept only while the dialog is composed, so reopening starts empty.
    var pkid by remember { mutableStateOf("") }
    // While busy, outside taps, back presses and cancel are ignored, so the dialog stays open
    // until the join finishes.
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
                // Input is stored as typed. Trimming happens only on join, and blank input keeps
                // join disabled.
                OutlinedTextField(
                    value = pkid,
                    onValueChange = { pkid = it },
                    label = { Text("输入共享相册 pkid") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Scanning ignores typed text and stays enabled while busy.
                OutlinedButton(onClick = onScan, modifier = Modifier.fillMaxWidth()) { Text("扫一扫加入") }
            }
        },
    )
}

private fun dateRange(album: AlbumUi): String {
    val start = DateUtils.prettyDate(album.dto.startTime)
    val end = DateUtils.shortDate(album.dto.endTime)
    // A blank start date hides the whole range, even when an end date exists.
    return if (start.isBlank()) "" else "$start 起 · 至 $end"
}

/*
 * Shows an update prompt as a Material 3 alert dialog whose text, progress bar and buttons all
 * come from an UpdateInfo and the current UpdateDownloadUi state. The caller holds both values and
 * both callbacks, and the dialog only reads them, so each download or install step shows up as a
 * recomposition with a new uiState. While a download or install is running, both buttons are
 * disabled. A forced update removes the dismiss button entirely.
 */
package com.garvonex.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garvonex.android.data.update.UpdateInfo
import com.garvonex.android.util.normalizeVersion

@Composable
fun UpdateDialog(
    info: UpdateInfo,
    uiState: UpdateDownloadUi,
    onUpdateClick: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val isDownloading = uiState is UpdateDownloadUi.Downloading
    val isInstalling = uiState is UpdateDownloadUi.Installing
    // isBusy drives the enabled flag of both buttons, so the update action cannot be tapped again
    // and the dialog cannot be closed by button during a download or install.
    val isBusy = isDownloading || isInstalling
    val canDismiss = !info.forceUpdate && !isBusy
    // A negative progress means the total size is unknown
    val progress = if (isDownloading) uiState.progress else -1
    // Any state other than Downloading gives progress -1, so indeterminate is true, but it is only
    // read where isDownloading also holds.
    val indeterminate = progress < 0

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = modifier,
        title = {
            Text(
                text = "发现新版本 v${normalizeVersion(info.version)}",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Null notes and blank notes both skip the Text, so whitespace-only notes leave no
                // empty gap in the spaced column.
                val notes = info.notes?.takeIf { it.isNotBlank() }
                if (notes != null) {
                    Text(
                        text = notes,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                // Only Downloading and Error add content here; Installing and any other state add
                // nothing below the notes.
                when (uiState) {
                    is UpdateDownloadUi.Downloading -> {
                        if (indeterminate) {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        } else {
                            // Progress is read as a percent, so 45 becomes 0.45f; remember keyed
                            // on progress recomputes only when the percent changes.
                            val fraction = remember(progress) { progress / 100f }
                            LinearProgressIndicator(
                                progress = { fraction },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                    is UpdateDownloadUi.Error -> {
                        Text(
                            text = uiState.message,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Start
                        )
                    }
                    else -> Unit
                }

                if (info.forceUpdate) {
                    Text(
                        text = "此版本需要更新后才能继续使用。",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onUpdateClick,
                enabled = !isBusy
            ) {
                Text(
                    text = when {
                        isInstalling -> "正在安装…"
                        // For example, progress 45 shows the downloading label followed by "45%",
                        // while -1 shows only the label with an ellipsis.
                        isDownloading -> if (indeterminate) "下载中…" else "下载中 ${progress}%"
                        else -> "立即更新"
                    }
                )
            }
        },
        dismissButton = if (info.forceUpdate) {
            // Passing null rather than an empty lambda gives AlertDialog no dismiss slot at all.
            null
        } else {
            {
                // This button appears only for optional updates and calls the same onDismiss that
                // handles a dismiss request from outside the dialog.
                OutlinedButton(
                    onClick = onDismiss,
                    enabled = !isBusy
                ) {
                    Text("稍后")
                }
            }
        }
    )
}

/*
 * Shows a dialog for sharing an album through its albumPkid. The code is turned into a QR bitmap
 * once for each albumPkid and shown next to the plain code. The confirm button copies the code to
 * the system clipboard, shows a toast and then calls onDismiss. The close button and dismiss
 * requests also call onDismiss, so the dialog stays open until the caller stops composing it.
 */
package com.garvonex.android.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garvonex.android.util.encodeQrBitmap

/**
 * 显示共享相册邀请码 + 二维码的对话框。
 */
@Composable
fun ShareCodeDialog(
    albumPkid: String,
    albumName: String,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on albumPkid, so the QR is encoded again only when the code changes, not on every
    // recomposition.
    val qrBitmap = remember(albumPkid) { encodeQrBitmap(albumPkid, 360) }
    var copied by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val onCopy = remember(context, albumPkid, onDismiss) {
                {
                    // The copy lambda is remembered with context, albumPkid and onDismiss as keys,
                    // so it always copies the current code and calls the current callback.
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The first argument is only the clip's label; the clipboard content is the
                    // raw albumPkid.
                    cm.setPrimaryClip(ClipData.newPlainText("共享相册邀请码", albumPkid))
                    Toast.makeText(context, "已复制邀请码", Toast.LENGTH_SHORT).show()
                    copied = true
                    // Calling onDismiss after copying means a successful copy also closes the
                    // dialog.
                    onDismiss()
                }
            }
            TextButton(onClick = onCopy) { Text("复制邀请码") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("分享相册") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A blank or whitespace-only name, such as "  ", falls back to a generic album
                // title.
                Text(text = albumName.ifBlank { "共享相册" }, style = MaterialTheme.typography.titleMedium)
                Text(
                    text = "让对方扫码或输入邀请码加入这个相册",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )
                // The bitmap is drawn scaled to a 200 dp square with rounded corners.
                Image(
                    bitmap = qrBitmap.asImageBitmap(),
                    contentDescription = "共享相册邀请二维码",
                    modifier = Modifier
                        .size(200.dp)
                        .clip(RoundedCornerShape(12.dp))
                )
                // The code is also shown as text so it can be entered by hand when scanning is not
                // possible.
                Text(
                    text = "邀请码：$albumPkid",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    )
}

package com.garvonex.android.ui.screen.friend

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvonex.android.ui.AlbumUi

// ── Shared Album Item ─────────────────────────────────────────────

@Composable
private fun SharedAlbumItem(
    album: AlbumUi,
    onClick: () -> Unit,
    onShare: () -> Unit,
    onEdit: () -> Unit,
    onQuit: () -> Unit,
) {
    // This state is held per list item by remember, so each album's dialog opens independently.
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
            Text(album.coverEmoji ?: "📁", fontSize = 28.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp).align(Alignment.Start))
            Text(album.name, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 2, modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp).align(Alignment.Start))
            // A null date still renders an empty Text, so the card height stays the same whether
            // or not a date is set.
            Text(album.eventDate ?: "", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 14.dp).align(Alignment.Start))
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
                if (members.isNotEmpty()) {
                    // Negative spacing overlaps each avatar onto the previous one by 5dp. Only
                    // this row opens the member dialog; taps elsewhere on the card go to onClick.
                    Row(horizontalArrangement = Arrangement.spacedBy((-5).dp), modifier = Modifier.clickable { showMembers = true }) {
                        // At most five avatars are drawn. The overflow chip covers the rest, so 8
                        // members show 5 avatars and "+3".
                        members.take(5).forEach { m ->
                            Box(Modifier.size(22.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary), contentAlignment = Alignment.Center) {
                                // take(1) on an empty name yields "", which leaves a blank circle
                                // rather than throwing.
                                Text(m.name.take(1), color = MaterialTheme.colorScheme.onPrimary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        if (members.size > 5) {
                            Box(Modifier.size(22.dp).clip(CircleShape).background(MaterialTheme.colorScheme.onSurfaceVariant), contentAlignment = Alignment.Center) {
                                // The smaller font is so that a two-digit count such as "+12" fits
                                // inside the 22dp circle.
                                Text("+${members.size-5}", color = MaterialTheme.colorScheme.onPrimary, fontSize = 7.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
                // The weighted spacer keeps the counts right-aligned even when no avatar row is
                // drawn.
                Spacer(Modifier.weight(1f))
                Text("👤${album.peopleCount}  📷${album.photoCount}", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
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
        // This is gated on members as well as showMembers. If the list empties while the dialog is
        // open, the dialog disappears, but showMembers stays true. The dialog then reappears once
        // members return.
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
                                Text(m.name.take(1), color = MaterialTheme.colorScheme.onPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.width(10.dp))
                            Text(m.name, fontWeight = FontWeight.Bold, fontSize = 13.sp)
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
    // Both the confirm button and dismissal call onDismiss, so picks made inside content must
    // already be applied by the time the dialog closes.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } },
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = { Column { content() } }
    )
}

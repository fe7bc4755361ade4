package com.garvonex.android.ui.screen.friend

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvonex.android.ui.AlbumUi
import com.garvonex.android.ui.MemberUi
import com.garvonex.android.ui.components.CosImage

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
            // The weight lets the title column take the remaining width, so the menu stays at the
            // end and long names are cut off with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                    // A blank name falls back to a placeholder, so the title line is never empty.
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
            // This text sits inside the clickable row, so tapping it still sets showMembers even
            // when the list is empty.
            if (members.isEmpty()) {
                Text(
                    text = "还没有成员",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // Only the first five avatars are drawn. The 30dp surface-coloured circle around
                // each 28dp avatar leaves a 1dp ring, which keeps avatars apart where the row's
                // negative spacing makes them overlap.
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
                // The badge counts only the members left out. For 8 members, five avatars are
                // drawn and the badge reads "+3".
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
                // The count uses the whole list, not just the avatars shown.
                Text(
                    text = "${members.size}人共同创建",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        val description = album.dto.description
        // A null or blank description skips both the spacer and the text, so no empty 6dp gap is
        // left.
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
            // With no previews, a single 72dp prompt box replaces the 96dp thumbnail row.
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
                        preBuiltKey = ref.cacheKey,
                        contentDescription = album.dto.name,
                        modifier = Modifier
                            .weight(1f)
                            .height(96.dp)
                            .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Each missing preview gets a weighted spacer, so every image keeps a third of the
                // row width. With one preview, two spacers fill the rest and the image stays one
                // third wide instead of stretching.
                repeat(3 - album.previews.take(3).size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

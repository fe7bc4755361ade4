/*
 * Square, rounded, clickable grid cell for one photo. It hands the thumbnail's URL and cache key
 * to CosImage, so a photo without a thumbnail shows only the background, and it adds a play marker
 * for videos.
 */
package com.garvonex.android.ui.screen.album

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garvonex.android.ui.PhotoUi
import com.garvonex.android.ui.components.CosImage

/** 网格里的方形缩略图；视频在右下角加播放标记。 */
@Composable
fun PhotoThumbnail(photo: PhotoUi, onClick: () -> Unit) {
    // clip comes before clickable, so the press ripple stays inside the rounded corners;
    // aspectRatio(1f) makes the height equal the cell width.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
    ) {
        // The photo name doubles as the image's content description for accessibility.
        CosImage(photo.thumb?.url, photo.thumb?.cacheKey, photo.dto.name, Modifier.fillMaxSize())
        if (photo.isVideo) {
            // The marker sits in the bottom-end corner inside 4dp of padding, on a 45%-opaque
            // black circle so the white arrow stands out on light images.
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = "视频",
                tint = Color.White,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
                    .size(20.dp)
                    .background(Color.Black.copy(alpha = 0.45f), CircleShape),
            )
        }
    }
}

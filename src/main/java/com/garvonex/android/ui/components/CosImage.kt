/*
 * Image for object-storage URLs. With no URL it draws only the background colour; otherwise it
 * builds one Coil request keyed on cacheKey and hands it to AsyncImage, drawn over that same
 * background.
 */
package com.garvonex.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * 加载对象存储里的图片。签名 URL 每次都不同，所以内存/磁盘缓存都按 [cacheKey]（对象 id）存取，
 * 同一对象换了签名仍命中缓存。url 为空时只画一块底色。
 */
@Composable
fun CosImage(
    url: String?,
    cacheKey: String?,
    name: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // The background is part of the modifier, so it also shows behind the image while it loads or
    // if loading fails.
    val placeholder = modifier.background(MaterialTheme.colorScheme.surfaceVariant)
    if (url == null) {
        Box(placeholder)
        return
    }
    val context = LocalContext.current
    // Remembered on url and cacheKey, so the request is rebuilt only when one of them changes, not
    // on every recomposition.
    val request = remember(url, cacheKey) {
        ImageRequest.Builder(context)
            .data(url)
            .memoryCacheKey(cacheKey)
            .diskCacheKey(cacheKey)
            .crossfade(true)
            .build()
    }
    AsyncImage(model = request, contentDescription = name, modifier = placeholder, contentScale = contentScale)
}

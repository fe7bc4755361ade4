/*
 * Shared placeholders for list screens: empty, error, full-screen loading, paging footer, and a
 * one-character avatar. Each is a stateless composable; callers pass in text, flags and callbacks,
 * and nothing here keeps state between calls.
 */
package com.garvonex.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 空列表占位：标题 + 说明，可带一个操作按钮（两者都给时才显示）。 */
@Composable
fun EmptyState(title: String, subtitle: String, actionText: String? = null, onAction: (() -> Unit)? = null) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(
            subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // Both are needed: text without a callback, or a callback without text, shows no button.
        if (actionText != null && onAction != null) {
            Button(onClick = onAction) { Text(actionText) }
        }
    }
}

/** 加载失败：错误信息 + 「重试」。 */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            message.ifBlank { "加载失败" },
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.error,
            textAlign = TextAlign.Center,
        )
        Button(onClick = onRetry) { Text("重试") }
    }
}

/** 列表尾：加载下一页时转圈，没有下一页时提示「没有更多了」，其余情况不显示内容。 */
@Composable
fun FooterLoading(hasMore: Boolean, loadingMore: Boolean) {
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        // loadingMore is checked first, so the spinner shows even when hasMore is false. With
        // hasMore true and no load running, the box stays empty but keeps its 16dp padding.
        when {
            loadingMore -> CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            !hasMore -> Text(
                "没有更多了",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** 占满可用空间、居中转圈。 */
@Composable
fun LoadingBox() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** 无头像时的圆形首字头像；空名字显示「?」。 */
@Composable
fun InitialAvatar(name: String, sizeDp: Int) {
    // Trimming first means "  x" shows x and a name of only spaces shows "?".
    val trimmed = name.trim()
    // 按码点取首字，避免把 emoji 之类的代理对切成半个字符
    val initial = if (trimmed.isEmpty()) "?" else trimmed.substring(0, trimmed.offsetByCodePoints(0, 1))
    Box(
        Modifier.size(sizeDp.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            initial,
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = (sizeDp * 0.45f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

package com.garvonex.android.util

import java.util.Locale

/** 字节数转可读大小："512 B"、"1.5 KB"、"2.3 MB"、"1.1 GB"。 */
fun formatFileSize(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB")
    var value = bytes / 1024.0
    var i = 0
    while (value >= 1024 && i < units.lastIndex) { value /= 1024; i++ }
    return String.format(Locale.US, "%.1f %s", value, units[i])
}

package com.garvonex.android.upload

/**
 * 全局上传进度：index 为当前文件下标（从 0 起），bytesDone/fileSize 为当前文件进度，phase 为阶段文案。
 */
data class UploadState(
    val active: Boolean = false,
    val albumPkid: String = "",
    val total: Int = 0,
    val index: Int = 0,
    val fileName: String = "",
    val fileSize: Long = 0L,
    val bytesDone: Long = 0L,
    val phase: String = "",
    val message: String? = null,
)

package com.garvonex.android.data.repository

/** 新建照片时提交的一条记录（对象存储 key、ETag 与元信息）。 */
data class NewPhotoPayload(
    val name: String,
    val shootTime: String,
    val location: String,
    val tags: String,
    val description: String,
    val originKey: String,
    val compressKey: String,
    val originETag: String,
    val compressETag: String,
    val size: Long,
)

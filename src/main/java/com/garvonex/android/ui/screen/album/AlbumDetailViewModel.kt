package com.garvonex.android.ui.screen.album

import com.garvonex.android.upload.UploadState

/** 把当前上传文件/阶段/进度格式成提示文案。 */
private fun hintFor(us: UploadState): String {
    if (!us.active) return ""
    // index is zero-based, so the first of three files shows 1/3.
    val pos = "${us.index + 1}/${us.total}"
    return when (us.phase) {
        "上传中" -> "上传中 $pos ${us.fileName}"
        "保存中" -> "保存中…"
        "处理中" -> "处理中 $pos ${us.fileName}"
        else -> "上传中 $pos"
    }
}

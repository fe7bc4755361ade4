package com.garvonex.android.download

/**
 * 一个正在下载到本地 + 保存到系统相册的任务条目。
 *
 * UI 通过 [DownloadManager.state] 订阅 List<DownloadItem>，按 key 筛选需要展示的任务。
 */
data class DownloadItem(
    /** 任务唯一 id（含时间戳），用于在 list 中定位。 */
    val id: String,
    /** 显示用文件名。 */
    val name: String,
    /** image/video。 */
    val mimeType: String,
    /** 调用方提供的去重 key，可为空串：相同 key 重复调用会被忽略。 */
    val key: String = "",
    val totalBytes: Long = 0L,
    val bytesDone: Long = 0L,
    /** 任务状态，默认 downloading。 */
    val status: String = "downloading",
    val message: String? = null,
)

/*
 * Keeps one album's paged photo list in a StateFlow of AlbumDetailUiState, and starts the upload,
 * delete, edit and download actions that report back through that state's message. refresh and
 * loadMore both go through load, which cancels the earlier page job, fetches a page, maps each DTO
 * to signed thumbnail and original URLs, and regroups the list by uploader. The init block
 * refreshes and then follows the global upload state, refreshing again when an upload stops being
 * active. The screen reads message and then calls consumeMessage to clear it.
 */
package com.garvonex.android.ui.screen.album

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvonex.android.data.model.PhotoDto
import com.garvonex.android.data.repository.GarvoNexRepository
import com.garvonex.android.di.ServiceLocator
import com.garvonex.android.ui.ImageRef
import com.garvonex.android.ui.PhotoUi
import com.garvonex.android.upload.UploadState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 相册详情：分页照片 + 上传到该相册。
 */
class AlbumDetailViewModel(
    private val repo: GarvoNexRepository,
    private val albumPkid: String,
) : ViewModel() {

    /**
     * All changes go through update, so each one is a copy of the latest snapshot.
     */
    private val _state = MutableStateFlow(AlbumDetailUiState())
    val state: StateFlow<AlbumDetailUiState> = _state.asStateFlow()

    /** The page load in flight; a refresh cancels it, so a late next page is not appended to page 1. */
    private var loadJob: Job? = null

    /** 全局上传进度。 */
    val uploadState: StateFlow<UploadState> = ServiceLocator.upload.state

    init {
        refresh()
        // 订阅全局上传状态。上传期间禁用上传入口防并发；上传结束（活跃 → 非活跃）时
        // 自动刷新相册，并提示上传结果消息。
        viewModelScope.launch {
            // Holds the previous emission's active flag. StateFlow delivers its current value
            // first, so an upload already running when the screen opens still triggers a refresh
            // when it ends.
            var wasActive = false
            ServiceLocator.upload.state.collect { us ->
                _state.update {
                    // The upload's message replaces the current one only on the active to inactive
                    // step and only when it is non-null. Otherwise the existing message is kept.
                    it.copy(
                        uploading = us.active,
                        uploadHint = hintFor(us),
                        message = if (wasActive && !us.active && us.message != null) us.message else it.message,
                    )
                }
                // The refresh cancels any page load in flight, so photos added by the finished
                // upload show up starting from page 1.
                if (wasActive && !us.active) refresh()
                // This is assigned after the check above. Otherwise the transition would compare a
                // value with itself and never be seen.
                wasActive = us.active
            }
        }
    }

    fun refresh() {
        // Setting loading makes loadMore return early until page 1 arrives. Clearing error hides
        // the old failure while reloading.
        _state.update { it.copy(loading = true, error = null) }
        load(page = 1, append = false)
    }

    /** 加载下一页。 */
    fun loadMore() {
        val s = _state.value
        // For example, on page 2 with hasMore true and nothing loading, the next call requests
        // page 3. A second call before it finishes is dropped because loadingMore is then true.
        if (s.loading || s.loadingMore || !s.hasMore) return
        _state.update { it.copy(loadingMore = true) }
        load(page = s.page + 1, append = true)
    }

    private fun load(page: Int, append: Boolean) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Credentials are requested before toUi builds URLs with repo.cos.urlFor. The result
            // is not checked, and the page is fetched either way.
            repo.cos.ensureCredential()
            repo.photos(albumPkid, page).onSuccess { dto ->
                val newPhotos = dto.list.map { toUi(it) }
                _state.update {
                    // Appending keeps the earlier pages. A refresh replaces the list with page 1
                    // only.
                    val merged = if (append) it.photos + newPhotos else newPhotos
                    val (flat, groups) = regroup(merged)
                    // page, hasMore and total come from the response, not from the requested page
                    // number.
                    it.copy(
                        photos = flat,
                        groups = groups,
                        loading = false,
                        loadingMore = false,
                        error = null,
                        page = dto.page,
                        hasMore = dto.hasMore,
                        total = dto.total,
                    )
                }
            }.onFailure { e ->
                _state.update {
                    // A failed first page becomes the error, with fallback text. A failed append
                    // keeps the loaded list, leaves error null and shows e.message (possibly null)
                    // as a transient message.
                    it.copy(
                        loading = false,
                        loadingMore = false,
                        error = if (append) null else (e.message ?: "加载失败"),
                        message = if (append) e.message else null,
                    )
                }
            }
        }
    }

    /** 把选中的文件交给后台上传服务。 */
    fun upload(context: Context, uris: List<Uri>) {
        // Only one upload can be started from here while the global upload is active.
        if (uris.isEmpty() || _state.value.uploading) return
        // 上传进度走全局 state。
        ServiceLocator.upload.upload(albumPkid, uris, context)
    }

    /** 删除照片（独立操作，不受上传影响）。 */
    fun deletePhoto(pkid: String) {
        // busy is shared with updatePhoto, so a delete or edit requested while another is running
        // is silently dropped.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            repo.deletePhoto(pkid).onSuccess {
                _state.update {
                    // The photo is removed locally first so the grid updates before the reload
                    // below.
                    val remaining = it.photos.filterNot { p -> p.pkid == pkid }
                    val (flat, groups) = regroup(remaining)
                    // total drops by one but never below zero.
                    it.copy(
                        photos = flat,
                        groups = groups,
                        total = (it.total - 1).coerceAtLeast(0),
                        busy = false,
                        message = "照片已删除",
                    )
                }
                // The server's later pages have shifted by one, so page 1 is reloaded.
                refresh()
            }.onFailure { e ->
                _state.update { it.copy(busy = false, message = e.message ?: "删除失败") }
            }
        }
    }

    /** 编辑照片：名称 / 地点 / 标签 / 描述。空白字段不提交。 */
    fun updatePhoto(pkid: String, name: String, description: String, location: String, tags: String) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            // Blank inputs are passed as null.
            repo.updatePhoto(
                pkid = pkid,
                name = name.takeIf { it.isNotBlank() },
                location = location.takeIf { it.isNotBlank() },
                tags = tags.takeIf { it.isNotBlank() },
                description = description.takeIf { it.isNotBlank() },
            ).onSuccess {
                _state.update {
                    // Locally, a blank name keeps the old name. Location, tags and description
                    // store the raw input, even when blank.
                    it.copy(
                        busy = false,
                        message = "已保存",
                        photos = it.photos.map { p ->
                            if (p.pkid == pkid) p.copy(dto = p.dto.copy(
                                name = name.ifBlank { p.dto.name }, location = location, tags = tags, description = description
                            )) else p
                        },
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(busy = false, message = e.message ?: "保存失败") }
            }
        }
    }

    /**
     * Clears the current message after the screen has shown it.
     */
    fun consumeMessage() = _state.update { it.copy(message = null) }

    /**
     * 保存单张照片/视频到手机相册：
     * 取原画/原视频 URL → 交给后台 DownloadManager 下载，完成后提示结果。
     * `context` 在此处不使用。
     */
    fun downloadPhoto(context: Context, photo: PhotoUi) {
        viewModelScope.launch {
            // The original file's key is preferred over the thumbnail's. Without either key, the
            // stored URL is used as is.
            val key = photo.origin?.cacheKey ?: photo.thumb?.cacheKey
            val downloadKey = photo.pkid
            // The photo's pkid is the download key, so the same photo cannot be queued twice.
            if (ServiceLocator.download.isDownloading(downloadKey)) {
                _state.update { it.copy(message = "该文件正在下载中") }
                return@launch
            }
            // 保存用原图 URL（原画/原视频），有 key 时优先用重新签名的地址
            var url = photo.origin?.url ?: photo.thumb?.url ?: ""
            if (key != null) {
                // The URL is re-signed only when credentials succeed and urlFor returns a value.
                // Otherwise the stored URL is kept.
                if (repo.cos.ensureCredential().isSuccess)
                    repo.cos.urlFor(key)?.let { url = it }
            }
            if (url.isBlank()) {
                _state.update { it.copy(message = "保存失败：未获取到文件地址") }
                return@launch
            }
            // The MIME type depends only on isVideo, not on the file's extension.
            val mime = if (photo.isVideo) "video/mp4" else "image/jpeg"
            val name = displayName(photo.dto.name, photo.isVideo)
            // The completion callback overwrites the message with the success or failure result.
            ServiceLocator.download.enqueue(url, name, mime, downloadKey) { r ->
                _state.update {
                    it.copy(message = if (r.isSuccess) "已保存到相册" else "保存失败：${r.exceptionOrNull()?.message ?: "未知错误"}")
                }
            }
            _state.update { it.copy(message = "已开始下载") }
        }
    }

    /** 若原名无常见图片/视频扩展名则补 .mp4/.jpg（视频不误存为 jpg）。 */
    private fun displayName(raw: String, isVideo: Boolean): String {
        // A blank name becomes "garvonex_<millis>". For example, "garvonex_123" becomes
        // "garvonex_123.jpg". The extension check ignores case, so "A.JPG" is kept.
        val base = raw.takeIf { it.isNotBlank() } ?: "garvonex_${System.currentTimeMillis()}"
        val lower = base.lowercase()
        // For example, "clip.MOV" is kept as is, a video named "clip" becomes "clip.mp4", and an
        // image named "a.heic" becomes "a.heic.jpg".
        val hasExt = listOf(".jpg", ".jpeg", ".png", ".webp", ".gif", ".mp4", ".mov").any(lower::endsWith)
        return if (hasExt) base else if (isVideo) "$base.mp4" else "$base.jpg"
    }

    private fun toUi(dto: PhotoDto): PhotoUi {
        // The thumbnail prefers the compressed file and the original prefers the origin file. Each
        // falls back to the other, so a photo with one file uses the same key for both. A null
        // from urlFor leaves that ImageRef null.
        val thumbKey = dto.compressedFileId ?: dto.originFileId
        val originKey = dto.originFileId ?: dto.compressedFileId
        val thumb = thumbKey?.let { k -> repo.cos.urlFor(k)?.let { ImageRef(it, k) } }
        val origin = originKey?.let { k -> repo.cos.urlFor(k)?.let { ImageRef(it, k) } }
        return PhotoUi(dto, thumb, origin)
    }

    /** 按上传者合并：每组一个分隔头；总列表 = 各组拼接。 */
    private fun regroup(photos: List<PhotoUi>): Pair<List<PhotoUi>, List<PhotoGroup>> {
        // A null or blank nickname groups under "未知用户". groupBy keeps the order in which keys
        // first appear, so the list [A1, B1, A2] becomes the groups A:[A1, A2] and B:[B1], and the
        // flat list [A1, A2, B1].
        val grouped = photos.groupBy { it.dto.userNickname?.takeIf { n -> n.isNotBlank() } ?: "未知用户" }
        val groups = grouped.map { (nick, list) -> PhotoGroup(nick, list) }
        return groups.flatMap { it.photos } to groups
    }

    companion object {
        /**
         * Builds the ViewModel from the shared repository and this album's pkid.
         */
        fun factory(albumPkid: String): ViewModelProvider.Factory = viewModelFactory {
            initializer { AlbumDetailViewModel(ServiceLocator.repository, albumPkid) }
        }
    }
}

/** 把当前上传文件/阶段/进度格式成提示文案。 */
private fun hintFor(us: UploadState): String {
    // An inactive upload shows no hint. The position is one-based, so index 0 of 3 gives "1/3".
    if (!us.active) return ""
    val pos = "${us.index + 1}/${us.total}"
    // Phases are matched as exact strings. Any other phase gets the generic uploading text with
    // its position.
    return when (us.phase) {
        "上传中" -> "上传中 $pos ${us.fileName}"
        "保存中" -> "保存中…"
        "处理中" -> "处理中 $pos ${us.fileName}"
        else -> "上传中 $pos"
    }
}

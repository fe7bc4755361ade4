/*
 * Runs one upload batch at a time on a background coroutine: each selected URI is processed into
 * an origin and a compressed file, both are uploaded through repo.cos, and all items that fully
 * succeed are registered with a single createPhotos call. Progress, phase and the final message go
 * out through one StateFlow. upload marks the state active before launching, and runUpload clears
 * it when the batch ends. Duplicate keys are skipped and per-item failures are counted without
 * stopping the batch.
 */
package com.garvonex.android.upload

import android.content.Context
import android.net.Uri
import com.garvonex.android.data.repository.NewPhotoPayload
import com.garvonex.android.data.repository.GarvoNexRepository
import com.garvonex.android.util.ImageUtils
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 逐个处理所选内容并上传原图与压缩图，全部完成后一次性 createPhotos。
 * 同一批次中 originKey / compressedKey 重复的内容会被跳过。
 */
class UploadManager(private val repo: GarvoNexRepository) {
    /**
     * SupervisorJob keeps one failed batch coroutine from cancelling the scope, so later uploads
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("upload"))

    private val _state = MutableStateFlow(UploadState())
    val state: StateFlow<UploadState> = _state.asStateFlow()

    fun reset() { _state.value = UploadState() }

    fun upload(albumPkid: String, uris: List<Uri>, context: Context) {
        if (uris.isEmpty() || _state.value.active) return
        // Set before the launch, so a second call made meanwhile sees the upload as active.
        _state.value = UploadState(active = true, albumPkid = albumPkid, total = uris.size)
        scope.launch {
            // The application context is passed so the coroutine does not keep the caller's
            // context.
            runUpload(albumPkid, uris, context.applicationContext)
        }
    }

    private suspend fun runUpload(albumPkid: String, uris: List<Uri>, appContext: Context) {
        val payloads = mutableListOf<NewPhotoPayload>()
        // Holds every key claimed so far in this batch. Set.add returns false for a key already
        // present, which is how duplicates are detected.
        val usedKeys = mutableSetOf<String>()
        var skipped = 0; var failed = 0
        try {
            uris.forEachIndexed { i, uri ->
                _state.value = _state.value.copy(index = i, fileName = "", fileSize = 0L, bytesDone = 0L, phase = "处理中")
                val media = withContext(Dispatchers.Default) {
                    ImageUtils.processMedia(appContext, uri) { bytes ->
                        _state.value = _state.value.copy(bytesDone = bytes)
                    }
                }.getOrElse {
                    // A processing failure is counted but sets no message.
                    failed++
                    return@forEachIndexed
                }
                // 没有内存中的原图字节时以流式请求体上传，进度从 0 开始
                val streamed = media.originBytes == null
                _state.value = _state.value.copy(
                    fileName = media.displayName,
                    fileSize = media.size,
                    bytesDone = if (streamed) 0L else media.size,
                    phase = "上传中"
                )
                val originKey = media.originKey
                val compressedKey = media.compressedKey
                // Duplicates are found only after processing, before any upload. If the origin key
                // is already taken, the compressed key is not added, because of short-circuiting.
                if (!usedKeys.add(originKey) || !usedKeys.add(compressedKey)) {
                    skipped++
                    return@forEachIndexed
                }
                val originResult = if (streamed) {
                    // The non-null assertion relies on processMedia supplying a body whenever
                    // originBytes is null.
                    repo.cos.upload(originKey, media.originBody!!, media.originMimeType)
                } else {
                    repo.cos.upload(originKey, media.originBytes, media.originMimeType)
                }
                if (originResult.isFailure) {
                    failed++
                    _state.value = _state.value.copy(message = originResult.exceptionOrNull()?.message)
                    return@forEachIndexed
                }
                val originETag = originResult.getOrNull()!!
                val compressedResult = repo.cos.upload(
                    compressedKey,
                    media.compressedBytes,
                    if (media.isVideo) "image/png" else "image/jpeg"
                )
                if (compressedResult.isFailure) {
                    failed++
                    _state.value = _state.value.copy(message = compressedResult.exceptionOrNull()?.message)
                } else {
                    val compressedETag = compressedResult.getOrNull()!!
                    // Only items whose two uploads both succeeded become payloads. An uploaded
                    // origin whose compressed upload fails is counted as failed.
                    payloads.add(
                        NewPhotoPayload(
                            media.displayName,
                            media.shootTime,
                            "",
                            "",
                            "",
                            originKey,
                            compressedKey,
                            originETag,
                            compressedETag,
                            media.size
                        )
                    )
                }
            }
            if (payloads.isEmpty()) {
                // The duplicate message wins whenever anything was skipped. For example, with 3
                // URIs, 1 skipped and 2 failed, the result is "所选内容重复，已跳过".
                _state.value = _state.value.copy(active = false, phase = "完成", message = if (skipped > 0) "所选内容重复，已跳过" else "上传失败，请重试")
                return
            }

            _state.value = _state.value.copy(phase = "保存中")
            val result = repo.createPhotos(albumPkid, payloads)
            if (result.isSuccess) {
                val inserted = result.getOrNull()!!
                val suffix = buildString {
                    if (skipped > 0) append("，跳过重复 $skipped 个")
                    if (failed > 0) append("，失败 $failed 个")
                }
                // For example, with 5 URIs, 1 skipped, 1 failed and 3 inserted, the message is
                // "已上传 3 个，跳过重复 1 个，失败 1 个".
                _state.value = _state.value.copy(active = false, phase = "完成", message = "已上传 $inserted 个$suffix")
            }
            // A failed createPhotos call ends the batch as "失败" and shows its message.
            result.exceptionOrNull()?.let { e ->
                _state.value = _state.value.copy(active = false, phase = "失败", message = e.message ?: "保存失败")
            }
        } catch (e: Exception) {
            // This also catches exceptions thrown by processing, the uploads or createPhotos, and
            // ends the whole batch.
            _state.value = _state.value.copy(active = false, phase = "失败", message = e.message ?: "上传失败")
        }
    }
}

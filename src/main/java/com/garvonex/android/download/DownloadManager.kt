/*
 * Tracks download-and-save jobs as an observable list and mirrors each job in a system
 * notification. enqueue drops a job whose non-blank key is already listed. Otherwise it appends a
 * DownloadItem to the shared state, posts an indeterminate notification, and launches
 * MediaSaver.save on an IO coroutine. The save's progress callback updates both the item's byte
 * counts and the notification. When the save ends, a done or failed notification replaces the
 * progress one under the same id, the item leaves state, and onResult is called; isDownloading
 * reads the same state.
 */
package com.garvonex.android.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.garvonex.android.util.MediaSaver
import kotlin.random.Random
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 全局下载队列 + 进度广播。
 *
 * 工作模式：调用方调 [enqueue] 把任务塞进队列，立刻返回；
 * 实际下载在内部协程里执行，同时：
 *  1. 通过 [state] 推送当前所有任务的快照（含进度），UI 可订阅展示內嵌进度条；
 *  2. 通过底层 [NotificationCompat] 在系统通知栏显示进度 / 完成 / 失败提醒。
 *
 * 不支持暂停/取消。
 */
class DownloadManager(private val appContext: Context) {

    /**
     * SupervisorJob keeps one failing download from cancelling the other jobs launched in this
     * scope, and Dispatchers.IO keeps the blocking save off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("download"))

    private val _state = MutableStateFlow<List<DownloadItem>>(emptyList())
    val state: StateFlow<List<DownloadItem>> = _state.asStateFlow()

    private val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val channelId = "garvonex_download"

    /**
     * From API 26 notifications need a channel; low importance with sound, lights and vibration
     * turned off keeps the frequent progress updates silent.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                channelId,
                "下载",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "照片/视频保存进度与完成提醒"
                setSound(null, null)
                enableLights(false)
                enableVibration(false)
            }
            nm.createNotificationChannel(ch)
        }
    }

    /**
     * 提交一个下载任务。成功受理后立刻返回；已存在同 key 时静默忽略。
     * @param key 去重键；空串则不去重。
     */
    fun enqueue(
        url: String,
        displayName: String,
        mimeType: String,
        key: String,
        onResult: (Result<Unit>) -> Unit = {},
    ) {
        // A blank key skips this check, so keyless jobs are never deduplicated; a key becomes
        // usable again once its finished job is filtered out of state.
        if (key.isNotBlank() && _state.value.any { it.key == key }) {
            // 已经在下载队列里了，避免重复拉取
            return
        }

        val id = "dl_${System.currentTimeMillis()}_${Random.nextInt(0, 10000)}"
        val item = DownloadItem(
            id = id,
            name = displayName,
            mimeType = mimeType,
            key = key,
            status = "downloading",
        )
        _state.update { it + item }

        // Masking the sign bit gives a non-negative id; every later post for this job reuses it,
        // so each notification replaces the previous one instead of stacking.
        val notifId = id.hashCode() and 0x7FFFFFFF
        postProgress(notifId, displayName, 0L, 0L)

        // update applies its change atomically, so progress callbacks and removals from different
        // jobs running at once don't overwrite each other's list changes.
        scope.launch {
            val result = MediaSaver.save(
                appContext = appContext,
                url = url,
                displayName = displayName,
                mimeType = mimeType,
                onProgress = { done, total ->
                    _state.update { list ->
                        list.map { if (it.id == id) it.copy(bytesDone = done, totalBytes = total) else it }
                    }
                    postProgress(notifId, displayName, done, total)
                },
            )
            if (result.isSuccess) {
                postDone(notifId, displayName)
            } else {
                postFailed(notifId, displayName, "保存失败：${result.exceptionOrNull()?.message ?: "未知错误"}")
            }
            // 无论成功失败，从内嵌队列中移除
            _state.update { list -> list.filter { it.id != id } }
            // Runs on the IO dispatcher after the item is already gone from state, so a caller
            // touching UI has to switch threads itself.
            onResult(result)
        }
    }

    /** 是否已经在队列里（按 key 判定）。 */
    fun isDownloading(key: String): Boolean {
        if (key.isBlank()) return false
        return _state.value.any { it.key == key }
    }

    private fun postProgress(notifId: Int, name: String, done: Long, total: Long) {
        val percent: Int
        val indeterminate: Boolean
        // A zero or negative total means the size is unknown, so an indeterminate bar is shown;
        // e.g. done 512 of total 2048 gives (512*100)/2048 = 25, computed in Long before
        // narrowing.
        if (total <= 0L) {
            percent = 0; indeterminate = true
        } else {
            percent = ((done * 100) / total).toInt(); indeterminate = false
        }
        val text = if (indeterminate) "下载中…" else "下载中 $percent%"
        val builder = NotificationCompat.Builder(appContext, channelId)
            .setContentTitle(name)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .apply {
                if (indeterminate) setProgress(0, 0, true)
                else setProgress(100, percent, false)
            }
        nm.notify(notifId, builder.build())
    }

    /**
     * Clearing the progress and dropping ongoing lets the finished notification be swiped away or
     * dismissed on tap via auto-cancel.
     */
    private fun postDone(notifId: Int, name: String) {
        val builder = NotificationCompat.Builder(appContext, channelId)
            .setContentTitle(name)
            .setContentText("已保存到相册")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setProgress(0, 0, false)
            .setAutoCancel(true)
        nm.notify(notifId, builder.build())
    }

    private fun postFailed(notifId: Int, name: String, message: String) {
        val builder = NotificationCompat.Builder(appContext, channelId)
            .setContentTitle(name)
            .setContentText(message)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setProgress(0, 0, false)
            .setAutoCancel(true)
        nm.notify(notifId, builder.build())
    }
}

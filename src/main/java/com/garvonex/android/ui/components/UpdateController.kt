/*
 * Drives an in-app update flow from Compose. check stores the fetched UpdateInfo in observable
 * state, and Dialog shows only while that value is non-null. startUpdate checks install
 * permission, downloads the APK to a per-version file while publishing progress through uiState,
 * then starts installation. rememberUpdateController keeps one controller per composition and can
 * run a single check on entry.
 */
package com.garvonex.android.ui.components

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.garvonex.android.data.update.UpdateInfo
import com.garvonex.android.di.ServiceLocator
import com.garvonex.android.update.ApkInstaller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 更新控制器：负责检查更新、下载并安装 APK，并向 Composable 暴露更新信息与下载状态。
 *
 * 通过 rememberUpdateController() 获取实例，调用 Dialog() 显示更新对话框。
 */
class UpdateController internal constructor(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Set only by check and cleared by dismiss; while it is null, Dialog draws nothing.
     */
    var updateInfo: UpdateInfo? by mutableStateOf(null)
        private set
    var uiState: UpdateDownloadUi by mutableStateOf(UpdateDownloadUi.Idle)
        private set

    fun check(): Job = scope.launch {
        updateInfo = ServiceLocator.updateChecker.check()
    }

    fun startUpdate(info: UpdateInfo) {
        // Repeated taps during a download or install are ignored, so two downloads never write to
        // the same dest file.
        if (uiState is UpdateDownloadUi.Downloading || uiState is UpdateDownloadUi.Installing) return

        // Without permission, this only opens settings, and the user must tap update again once it
        // is granted.
        if (!ApkInstaller.canInstallUnknownSources(context)) {
            ApkInstaller.openInstallSettings(context)
            return
        }

        val dest = ApkInstaller.apkFile(context, info.version)
        scope.launch {
            // A value of -1 means progress is unknown until the first callback reports a positive
            // total.
            uiState = UpdateDownloadUi.Downloading(-1)

            // Percent is downloaded*100/total; for example, 512 of 2048 gives 25, and a total of 0
            // or less gives -1.
            val result = ApkInstaller.downloadApk(
                client = ServiceLocator.cosHttpClient,
                url = info.apkUrl,
                dest = dest,
            ) { downloaded, total ->
                uiState = UpdateDownloadUi.Downloading(
                    if (total > 0) ((downloaded * 100) / total).toInt() else -1
                )
            }

            result.onSuccess {
                // Installing is not reset afterwards, so later startUpdate calls return early
                // until dismiss runs.
                uiState = UpdateDownloadUi.Installing
                ApkInstaller.installApk(context, dest)
            }.onFailure { e ->
                uiState = UpdateDownloadUi.Error(e.message ?: "下载失败，请稍后重试")
            }
        }
    }

    fun dismiss() {
        updateInfo = null
        uiState = UpdateDownloadUi.Idle
    }

    @Composable
    fun Dialog() {
        val info = updateInfo ?: return
        val state = uiState
        UpdateDialog(
            info = info,
            uiState = state,
            onUpdateClick = { startUpdate(info) },
            // 强制更新不允许关闭
            onDismiss = { if (!info.forceUpdate) dismiss() },
        )
    }
}

@Composable
fun rememberUpdateController(autoCheck: Boolean = false): UpdateController {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // With no keys, the controller keeps its first context and scope for the life of the
    // composition.
    val ctrl = remember { UpdateController(context, scope) }
    if (autoCheck) {
        // The Unit key runs this once on entering composition, and the Job it returns is not used.
        LaunchedEffect(Unit) { ctrl.check() }
    }
    return ctrl
}

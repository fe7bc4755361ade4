/*
 * Fetches the latest release and returns it only when its version is non-blank and compares newer
 * than the installed one; any failure other than cancellation gives null.
 */
package com.garvonex.android.data.update

import com.garvonex.android.data.remote.ApiService
import com.garvonex.android.data.remote.requireData
import com.garvonex.android.util.compareVersions
import kotlinx.coroutines.CancellationException

/** 检查更新：仅当服务端版本比当前安装版本新时返回信息，否则（或出错时）返回 null。 */
class UpdateChecker(private val api: ApiService, private val currentVersion: String) {
    suspend fun check(): UpdateInfo? = try {
        val info = api.latestRelease().requireData()
        info.takeIf { it.version.isNotBlank() && compareVersions(it.version, currentVersion) > 0 }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates.
        throw e
    } catch (e: Exception) {
        null
    }
}

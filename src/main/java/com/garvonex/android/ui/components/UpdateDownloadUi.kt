/*
 * Models the update download's states for the UI: idle, progress percentage, installing, or an
 * error message.
 */
package com.garvonex.android.ui.components

sealed interface UpdateDownloadUi {
    data object Idle : UpdateDownloadUi
    data class Downloading(val progress: Int) : UpdateDownloadUi
    data object Installing : UpdateDownloadUi
    data class Error(val message: String) : UpdateDownloadUi
}

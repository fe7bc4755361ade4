package com.garvonex.android.ui.screen.friend

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.google.zxing.integration.android.IntentIntegrator
import com.garvonex.android.ui.AlbumUi

// ── Screen ───────────────────────────────────────────────────────────────

private fun launchScan(
    scanLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context
) {
    // The cast throws ClassCastException unless the context is an Activity itself, so a wrapped
    // context such as a ContextWrapper fails here.
    val integrator = IntentIntegrator(context as Activity)
    integrator.setDesiredBarcodeFormats("QR_CODE") // Only QR
    integrator.setPrompt("扫描对方的共享相册二维码")
    // Only the intent is built, so the scan result comes back through scanLauncher's callback
    // rather than through the Activity's onActivityResult.
    val scanIntent = integrator.createScanIntent()
    scanLauncher.launch(scanIntent)
}

@Composable
private fun FriendsSnackbarHost(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FriendsTopBar(
    viewModel: FriendsViewModel,
    showCreate: MutableState<Boolean>,
    showJoin: MutableState<Boolean>
) {
    TopAppBar(
        title = { Text("共享相册") },
        actions = {
            IconButton(onClick = viewModel::refresh) {
                Icon(Icons.Default.Refresh, contentDescription = "刷新")
            }
            var moreMenuExpanded by remember { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { moreMenuExpanded = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "更多")
                }
                // The Box around the button and menu anchors the DropdownMenu to the overflow
                // icon.
                DropdownMenu(
                    expanded = moreMenuExpanded,
                    onDismissRequest = { moreMenuExpanded = false }
                ) {
                    // Each item closes the menu before raising the dialog flag, so the menu does
                    // not stay open behind the dialog. The caller owns showCreate and showJoin and
                    // shows the dialogs.
                    DropdownMenuItem(
                        text = { Text("创建相册") },
                        onClick = { moreMenuExpanded = false; showCreate.value = true },
                        leadingIcon = { Icon(Icons.Default.Add, null) }
                    )
                    DropdownMenuItem(
                        text = { Text("扫码加入") },
                        onClick = { moreMenuExpanded = false; showJoin.value = true },
                        leadingIcon = { Icon(Icons.Default.QrCodeScanner, null) }
                    )
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.background
        )
    )
}

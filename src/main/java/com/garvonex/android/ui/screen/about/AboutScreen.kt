/*
 * About screen showing the app name and installed version, with a button for a manual update check
 * through its own update controller. Pressing it sets checking, which disables the button and
 * changes its label. It then runs the controller's check, waits for it, clears checking, and sets
 * latest only if the controller has no update info. The controller's dialog is drawn last, over
 * the column.
 */
package com.garvonex.android.ui.screen.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvonex.android.R
import com.garvonex.android.ui.components.rememberUpdateController
import kotlinx.coroutines.launch

/** 关于：应用名、当前版本、手动检查更新（有新版本弹更新对话框，否则提示已是最新）。 */
@Composable
fun AboutScreen() {
    val context = LocalContext.current
    val version = remember {
        // Read once and remembered; a lookup failure or null name leaves an empty string, shown as
        // just "v".
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: ""
    }
    val ctrl = rememberUpdateController()
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    var latest by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("💕", fontSize = 48.sp)
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text("当前版本 v$version", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Button(
            onClick = {
                checking = true
                latest = false
                scope.launch {
                    // join suspends until the check's job finishes, so updateInfo is read only
                    // after the result is in.
                    ctrl.check().join()
                    checking = false
                    latest = ctrl.updateInfo == null
                }
            },
            enabled = !checking,
        ) { Text(if (checking) "检查中…" else "检查更新") }
        if (latest) Text("已是最新版本", color = MaterialTheme.colorScheme.primary)
    }
    ctrl.Dialog()
}

package com.garvonex.android.ui.screen.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvonex.android.ui.components.InitialAvatar

/** 「我的」：资料、统计、爱河编号，修改资料，关于，退出登录。 */
@Composable
fun MineScreen(
    onLoggedOut: () -> Unit,
    onOpenAbout: () -> Unit,
    viewModel: MineViewModel = viewModel(factory = MineViewModel.Factory),
) {
    val ui by viewModel.state.collectAsStateWithLifecycle()
    val snack = remember { SnackbarHostState() }
    var showEdit by remember { mutableStateOf(false) }
    // 再次切回本页时重新加载统计和爱河编号（首次由 ViewModel 的 init 加载）
    var shown by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) { if (shown) viewModel.refresh() else shown = true }

    LaunchedEffect(ui.message) {
        val msg = ui.message
        if (msg != null) {
            snack.showSnackbar(msg)
            viewModel.consumeMessage()
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snack) },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val user = ui.user
            val name = user?.displayName ?: ""
            Card(
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            ) {
                Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        InitialAvatar(name, 48)
                        Column {
                            Text(name, style = MaterialTheme.typography.titleMedium)
                            user?.email?.takeIf { it.isNotBlank() }?.let { InfoText(it) }
                            user?.phone?.takeIf { it.isNotBlank() }?.let { InfoText(it) }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                        Text("相册 ${ui.albumCount}", style = MaterialTheme.typography.bodyMedium)
                        Text("照片 ${ui.photoCount}", style = MaterialTheme.typography.bodyMedium)
                    }
                    val river = ui.loveRiverPkid
                    InfoText(if (river.isNullOrBlank()) "还没有加入爱河" else "爱河编号：$river")
                }
            }
            // 两个按钮并排，保证小屏上不滚动也能点到「退出登录」
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = { showEdit = true }, modifier = Modifier.weight(1f)) { Text("修改资料") }
                Button(
                    onClick = { viewModel.logout(onLoggedOut) },
                    enabled = !ui.busy,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    modifier = Modifier.weight(1f),
                ) { Text("退出登录") }
            }
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onOpenAbout).padding(vertical = 12.dp, horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Info, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text("关于", modifier = Modifier.weight(1f))
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
            }
        }
    }

    if (showEdit) {
        EditProfileDialog(
            onDismiss = { showEdit = false },
            onSave = { nickname, password ->
                viewModel.updateProfile(nickname, password)
                showEdit = false
            },
        )
    }
}

@Composable
private fun InfoText(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** 修改昵称 / 密码；留空的项不改，校验交给 ViewModel（结果走 Snackbar）。 */
@Composable
private fun EditProfileDialog(onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    var nickname by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(nickname.trim(), password) }) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("修改资料") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = nickname,
                    onValueChange = { nickname = it },
                    label = { Text("新昵称") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("新密码（留空不改）") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}

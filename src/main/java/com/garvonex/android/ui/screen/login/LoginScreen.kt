package com.garvonex.android.ui.screen.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvonex.android.R
import com.garvonex.android.data.repository.GarvoNexRepository
import com.garvonex.android.di.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 登录页状态：账号初值取上次登录的账号。 */
data class LoginUiState(
    val account: String = "",
    val password: String = "",
    val busy: Boolean = false,
    val error: String? = null,
)

class LoginViewModel(private val repo: GarvoNexRepository) : ViewModel() {
    private val _state = MutableStateFlow(LoginUiState(account = repo.lastAccount))
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    fun setAccount(v: String) = _state.update { it.copy(account = v, error = null) }
    fun setPassword(v: String) = _state.update { it.copy(password = v, error = null) }

    /** 成功后调用 [onSuccess]；失败把服务端的提示（如「账号或密码错误」）放进 error。 */
    fun login(onSuccess: () -> Unit) {
        val s = _state.value
        if (s.busy) return
        if (s.account.isBlank() || s.password.isBlank()) {
            _state.update { it.copy(error = "请输入账号和密码") }
            return
        }
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            repo.login(s.account.trim(), s.password)
                .onSuccess { _ -> _state.update { it.copy(busy = false) }; onSuccess() }
                .onFailure { e -> _state.update { it.copy(busy = false, error = e.message ?: "登录失败") } }
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { LoginViewModel(ServiceLocator.repository) }
        }
    }
}

@Composable
fun LoginScreen(
    onLoggedIn: () -> Unit,
    viewModel: LoginViewModel = viewModel(factory = LoginViewModel.Factory),
) {
    val ui by viewModel.state.collectAsStateWithLifecycle()
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
        )
        OutlinedTextField(
            value = ui.account,
            onValueChange = viewModel::setAccount,
            label = { Text("账号") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = ui.password,
            onValueChange = viewModel::setPassword,
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
        Button(
            onClick = { viewModel.login(onLoggedIn) },
            enabled = !ui.busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (ui.busy) "登录中…" else "登录") }
    }
}

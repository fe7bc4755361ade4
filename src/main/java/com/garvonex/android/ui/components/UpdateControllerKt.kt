@file:JvmName("UpdateControllerKt")

package com.garvonex.android.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberUpdateController(autoCheck: Boolean = false): UpdateController {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val ctrl = remember { UpdateController(context, scope) }
    if (autoCheck) {
        LaunchedEffect(Unit) { ctrl.check() }
    }
    return ctrl
}

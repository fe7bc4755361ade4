package com.garvonex.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val PinkColors = lightColorScheme(
    primary = Color(0xFFE91E63),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFCE4EC),
    secondary = Color(0xFFF06292),
    background = Color(0xFFFFF7F9),
    surface = Color.White,
)

/** 应用主题：粉色浅色配色。 */
@Composable
fun GarvoNexTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = PinkColors, content = content)
}

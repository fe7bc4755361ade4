package com.garvonex.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.garvonex.android.ui.screen.about.AboutScreen

/**
 * Keeps one lambda instance in an object, so the about destination reuses it instead of creating a
 * new one.
 */
object `ComposableSingletons$GarvoNexRootKt` {
    // Shared content lambda for the about destination of the navigation graph.
    internal val `lambda$-942463707`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { AboutScreen() }
}

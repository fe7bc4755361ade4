/*
 * Single-activity host: on creation it sets the Compose content, wrapping the whole navigation
 * tree in the app theme.
 */
package com.garvonex.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.garvonex.android.ui.GarvoNexRoot
import com.garvonex.android.ui.theme.GarvoNexTheme

/** 唯一的 Activity：整个界面都在 [GarvoNexRoot] 的 NavHost 里。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { GarvoNexTheme { GarvoNexRoot() } }
    }
}

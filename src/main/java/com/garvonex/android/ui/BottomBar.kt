/*
 * Bottom navigation bar built from a fixed list of four tabs, each pairing a route with a label
 * and an icon.
 */
package com.garvonex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.garvonex.android.ui.nav.Routes

private class BottomTab(val route: String, val label: String, val icon: ImageVector)

/**
 * List order is the left-to-right order on screen. A tab is highlighted only when the current
 * route string equals its route exactly.
 */
private val bottomTabs = listOf(
    BottomTab(Routes.HOME, "首页", Icons.Filled.Home),
    BottomTab(Routes.FRIENDS, "共享", Icons.Filled.Group),
    BottomTab(Routes.LOVE, "爱河", Icons.Filled.Favorite),
    BottomTab(Routes.MINE, "我的", Icons.Filled.Person),
)

/** 底部四个 Tab；点中哪个由 [onSelect] 交给调用方去导航。 */
@Composable
fun GarvoNexBottomBar(currentRoute: String?, onSelect: (String) -> Unit) {
    NavigationBar {
        bottomTabs.forEach { tab ->
            NavigationBarItem(
                selected = currentRoute == tab.route,
                onClick = { if (currentRoute != tab.route) onSelect(tab.route) },
                icon = { Icon(tab.icon, contentDescription = null) },
                label = { Text(tab.label) },
            )
        }
    }
}

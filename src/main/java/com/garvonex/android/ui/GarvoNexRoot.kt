/*
 * Root composable. It owns the nav controller and an update controller that checks on its own,
 * watches the current back-stack entry to decide whether the bottom bar shows, and declares every
 * destination. Navigation starts at splash, which replaces itself with home or login; login
 * replaces itself with home. Tabs switch through navigateTab, and detail screens pop back. The
 * update dialog is drawn after the Scaffold, so it sits above any screen.
 */
package com.garvonex.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.garvonex.android.ui.components.rememberUpdateController
import com.garvonex.android.ui.nav.Routes
import com.garvonex.android.ui.screen.about.AboutScreen
import com.garvonex.android.ui.screen.album.AlbumDetailScreen
import com.garvonex.android.ui.screen.friend.FriendsScreen
import com.garvonex.android.ui.screen.home.HomeScreen
import com.garvonex.android.ui.screen.login.LoginScreen
import com.garvonex.android.ui.screen.love.LoveScreen
import com.garvonex.android.ui.screen.lovetime.LoveTimeScreen
import com.garvonex.android.ui.screen.mine.MineScreen
import com.garvonex.android.ui.screen.splash.SplashScreen

/** 应用根：NavHost + 底部导航（仅四个 Tab 页显示）+ 启动时自动检查更新。 */
@Composable
fun GarvoNexRoot() {
    val navController = rememberNavController()
    val updater = rememberUpdateController(autoCheck = true)
    // Observed as State, so the root recomposes on every navigation and the bar follows the
    // current screen.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // For album detail this is the route pattern, not the filled-in path, so it never equals a tab
    // route and the bar hides.
    val currentRoute = backStackEntry?.destination?.route

    Scaffold(
        bottomBar = {
            if (currentRoute in Routes.bottomRoutes) {
                GarvoNexBottomBar(currentRoute) { route -> navController.navigateTab(route) }
            }
        },
    ) { padding ->
        NavHost(navController, startDestination = Routes.SPLASH, modifier = Modifier.padding(padding)) {
            composable(Routes.SPLASH) {
                SplashScreen { loggedIn ->
                    navController.navigate(if (loggedIn) Routes.HOME else Routes.LOGIN) {
                        // The inclusive pop removes splash itself, so Back from home or login
                        // leaves the app instead of returning to splash.
                        popUpTo(Routes.SPLASH) { inclusive = true }
                    }
                }
            }
            composable(Routes.LOGIN) {
                LoginScreen(onLoggedIn = {
                    navController.navigate(Routes.HOME) { popUpTo(Routes.LOGIN) { inclusive = true } }
                })
            }
            composable(Routes.HOME) {
                // Home and Friends open the same detail route, so detail behaves the same
                // whichever tab it came from.
                HomeScreen(onOpenAlbum = { pkid, name -> navController.navigate(Routes.albumDetail(pkid, name)) })
            }
            composable(Routes.FRIENDS) {
                FriendsScreen(onOpenAlbum = { pkid, name -> navController.navigate(Routes.albumDetail(pkid, name)) })
            }
            composable(Routes.LOVE) {
                LoveScreen(onOpenLoveTime = { navController.navigate(Routes.LOVE_TIME) })
            }
            composable(Routes.MINE) {
                MineScreen(
                    // 退出登录：清空整个返回栈后回到登录页
                    onLoggedOut = {
                        navController.navigate(Routes.LOGIN) { popUpTo(navController.graph.id) { inclusive = true } }
                        // 各 Tab 保存的状态也清掉，下一个账号不会看到上一个账号的页面
                        Routes.bottomRoutes.forEach { navController.clearBackStack(it) }
                    },
                    onOpenAbout = { navController.navigate(Routes.ABOUT) },
                )
            }
            composable(Routes.ABOUT) { AboutScreen() }
            composable(Routes.LOVE_TIME) {
                LoveTimeScreen(onBack = { navController.popBackStack() })
            }
            // Both arguments are read back with orEmpty, so a missing one reaches the screen as an
            // empty string; name also declares "" as its default.
            composable(
                Routes.ALBUM_DETAIL,
                arguments = listOf(
                    navArgument("pkid") { type = NavType.StringType },
                    navArgument("name") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { entry ->
                AlbumDetailScreen(
                    albumPkid = entry.arguments?.getString("pkid").orEmpty(),
                    albumName = entry.arguments?.getString("name").orEmpty(),
                    onBack = { navController.popBackStack() },
                )
            }
        }
    }
    updater.Dialog()
}

/** Tab 切换：回到首页为根的栈，保存/恢复各 Tab 的状态，避免重复压栈。 */
private fun NavHostController.navigateTab(route: String) {
    navigate(route) {
        // Pops down to home but keeps it, saving the popped tab's state so restoreState can bring
        // it back. For example, going from Friends to Love saves Friends' stack, and returning to
        // Friends restores it.
        popUpTo(Routes.HOME) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

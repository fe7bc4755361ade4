/*
 * Defines navigation route strings; the album route is a template with a path id and a name query
 * argument.
 */
package com.garvonex.android.ui.nav

import android.net.Uri

object Routes {
    const val SPLASH = "splash"
    const val LOGIN = "login"
    const val HOME = "home"
    const val LOVE = "love"
    const val MINE = "mine"
    const val FRIENDS = "friends"
    const val ABOUT = "about"
    const val LOVE_TIME = "love_time"
    const val ALBUM_DETAIL = "album/{pkid}?name={name}"

    /**
     * The name is URI-encoded so characters such as / or ? stay inside the query value.
     */
    fun albumDetail(pkid: String, name: String): String =
        "album/$pkid?name=${Uri.encode(name)}"

    val bottomRoutes = setOf(HOME, LOVE, MINE, FRIENDS)
}

/*
 * Immutable snapshot of the screen: signed-in user, river id, album and photo counts, and flags.
 */
package com.garvonex.android.ui.screen.mine

import com.garvonex.android.data.model.UserDto

data class MineUiState(
    val user: UserDto? = null,
    val loveRiverPkid: String? = null,
    val albumCount: Int = 0,
    val photoCount: Int = 0,
    val loading: Boolean = true,
    val busy: Boolean = false,
    val message: String? = null,
)

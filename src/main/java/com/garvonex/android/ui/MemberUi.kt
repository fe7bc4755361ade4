package com.garvonex.android.ui

/** An album member (creator or a joiner). */
data class MemberUi(
    val pkid: String = "",
    val nickname: String = "",
    val avatarUrl: String? = null,
    val isCreator: Boolean = false,
)

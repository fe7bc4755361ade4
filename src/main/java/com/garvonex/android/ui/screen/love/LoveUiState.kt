/*
 * Immutable snapshot of the love screen's state, built from river, lover and detail models.
 */
package com.garvonex.android.ui.screen.love

import com.garvonex.android.data.model.LoveDetailDto
import com.garvonex.android.data.model.LoveRiverDto
import com.garvonex.android.data.model.LoverDto

/**
 * Defaults describe the first frame: loading is true, with no error, river, lovers or info, and
 * every flag false.
 */
data class LoveUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val inRiver: Boolean = false,
    val hasCouple: Boolean = false,
    val river: LoveRiverDto? = null,
    val lovers: List<LoverDto> = emptyList(),
    val info: LoveDetailDto? = null,
    val busy: Boolean = false,
    val notice: String? = null,
    val isCreator: Boolean = false,
    val currentPkid: String? = null,
)

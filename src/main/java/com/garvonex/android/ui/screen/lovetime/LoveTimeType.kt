/*
 * Fixed categories for love-time entries, each with a matching key, display label and emoji.
 */
package com.garvonex.android.ui.screen.lovetime

enum class LoveTimeType(val key: String, val label: String, val emoji: String) {
    TRIP("trip", "旅行", "🧳"),
    FOOD("food", "美食", "🍜"),
    GIFT("gift", "礼物", "🎁"),
    MOVIE("movie", "影音", "🎬"),
    ANNIVERSARY("anniversary", "纪念日", "💍"),
    DAILY("daily", "日常", "🌤");

    companion object {
        /**
         * Unknown or null keys fall back to DAILY, so of("x") and of(null) both give DAILY.
         */
        fun of(key: String?): LoveTimeType =
            values().firstOrNull { it.key == key } ?: DAILY
    }
}
